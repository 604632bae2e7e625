/*
 * Walks the real screens from LauncherActivity through LibraryActivity's Store tab against a
 * ReaderServer whose URL is written into PrefsStore first. find searches a view tree depth-first.
 * menu scrolls the RecyclerView to a book's row, presses its ImageButton and returns the ListView
 * of the popup shown last. pressFirst clicks the first menu item and waits with settle for a
 * toast. The test checks the first item's title and the toast it produces, for a free book and a
 * priced book.
 */
package app.reader.store

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.library.LibraryActivity
import com.belrozo.videobox.LauncherActivity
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
import testing.settle
import util.PrefsStore

@RunWith(RobolectricTestRunner::class)
class StoreMenuClickListenerTest {
    private val server = ReaderServer().start()

    @After
    fun stop() = server.stop()

    /**
     * Pre-order search: a view is tested before its children, and the first match in child order
     * wins. Returns null when nothing matches.
     */
    private fun find(view: View, test: (View) -> Boolean): View? = when {
        test(view) -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), test) }
        else -> null
    }

    /**
     * Reads the first TextView of each laid-out row, so only rows currently on screen are listed.
     */
    private fun rowTitles(list: RecyclerView) = (0 until list.childCount).map { (find(list.getChildAt(it)) { v -> v is TextView } as TextView).text.toString() }

    /** Presses the overflow button of the store row of this title; returns the popup's list of items. */
    private fun menu(list: RecyclerView, title: String): ListView {
        // The row position comes from the title's number, e.g. "Book 15" scrolls to position 14,
        // so this relies on books being listed in number order.
        list.scrollToPosition(title.removePrefix("Book ").toInt() - 1)
        // Matching "$title\n" rather than the bare title keeps "Book 1" from matching "Book 15".
        settle { rowTitles(list).any { it.startsWith("$title\n") } }
        // The index is among the laid-out children, not an adapter position, because getChildAt
        // counts only visible rows.
        find(list.getChildAt(rowTitles(list).indexOfFirst { it.startsWith("$title\n") })) { it is ImageButton }!!.performClick()
        // Idling the main looper lets the click's popup show before latestPopupWindow is read.
        shadowOf(Looper.getMainLooper()).idle()
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        return find(popup.contentView) { it is ListView } as ListView
    }

    private fun firstTitle(items: ListView) = (find(items.getChildAt(0)) { it is TextView } as TextView).text.toString()

    private fun pressFirst(items: ListView): String {
        // Clearing the toasts makes settle wait for this press's toast, not one left from an
        // earlier press.
        ShadowToast.reset()
        items.performItemClick(items.getChildAt(0), 0, items.adapter.getItemId(0))
        settle { ShadowToast.getTextOfLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun theLibrarysStoreTabOffersAddToLibraryAndBuyWhichAnswersUnpaid() {
        PrefsStore.getInstance(RuntimeEnvironment.getApplication()).putString("readerServer", server.url)
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        (find(launcher.window.decorView) { it is Button && it.text == "Library" } as Button).performClick()
        // The Library button starts LibraryActivity; its intent is taken from nextStartedActivity
        // so the activity can be built with it.
        val library = Robolectric.buildActivity(LibraryActivity::class.java, shadowOf(launcher).nextStartedActivity).setup().get()
        (find(library.window.decorView) { it is Button && it.text == "Store" } as Button).performClick()
        val list = find(library.window.decorView) { it is RecyclerView } as RecyclerView
        // Waits until all 16 store items have arrived from the server before any menu is opened.
        settle { list.adapter!!.itemCount == 16 }

        val free = menu(list, "Book 1")
        assertEquals("Add To Library", firstTitle(free))
        assertEquals("Added to your library.", pressFirst(free))

        val priced = menu(list, "Book 15")
        // A priced book offers Buy with its price, and the press ends with payment not completed.
        assertEquals("Buy ₹ 150", firstTitle(priced))
        assertEquals("Payment not completed.", pressFirst(priced))
    }
}
