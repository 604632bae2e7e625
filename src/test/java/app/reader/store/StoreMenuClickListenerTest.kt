package app.reader.store

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import com.belrozo.videobox.LauncherActivity
import com.spayee.reader.entities.BookEntity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import reader.ReaderServer
import util.PrefsStore
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StoreMenuClickListenerTest {
    private val server = ReaderServer().start()

    @After
    fun stop() = server.stop()

    private fun book(id: String, price: String, mrp: String) = BookEntity(id, "Title", "Author", "reflow", "", price, mrp, "{}", "Download")

    /** Presses the store menu of a view tagged with the book; returns the popup's list of items. */
    private fun menu(activity: LauncherActivity, book: BookEntity): ListView {
        val view = Button(activity).apply { tag = book }
        (activity.window.decorView as ViewGroup).addView(view)
        StoreMenuClickListener(activity).onClick(view)
        shadowOf(Looper.getMainLooper()).idle()
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        return find(popup.contentView) { it is ListView } as ListView
    }

    private fun find(view: View, test: (View) -> Boolean): View? = when {
        test(view) -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), test) }
        else -> null
    }

    private fun firstTitle(items: ListView) = (find(items.getChildAt(0)) { it is TextView } as TextView).text.toString()

    @Test
    fun offersBuyAndAddToLibraryAndBuyingAnswersUnpaid() {
        val app = RuntimeEnvironment.getApplication()
        PrefsStore.getInstance(app).apply {
            putString("readerServer", server.url)
            putString("userId", "reader-1")
            putString("authToken", "token-1")
        }
        val activity = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        assertEquals("Add To Library", firstTitle(menu(activity, book("book-1", "0", "0"))))

        val items = menu(activity, book("book-15", "150", "180"))
        assertEquals("Buy ₹ 150", firstTitle(items))
        items.performItemClick(items.getChildAt(0), 0, items.adapter.getItemId(0))
        val end = System.currentTimeMillis() + 5000
        while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
        assertEquals("Payment not completed.", ShadowToast.getTextOfLatestToast())
    }
}
