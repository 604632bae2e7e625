package app.library

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import reader.ReaderServer
import util.PrefsStore
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    private lateinit var server: ReaderServer
    private lateinit var controller: ActivityController<LibraryActivity>

    @Before
    fun signIn() {
        server = ReaderServer().start()
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        PrefsStore.getInstance(app).apply {
            putString("readerServer", server.url)
            putString("userId", "reader-1")
            putString("orgId", "org-1")
            putString("authToken", "token-1")
        }
        controller = Robolectric.buildActivity(LibraryActivity::class.java).setup()
    }

    @After
    fun stop() = server.stop()

    private fun settle(until: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!until() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    private fun list(): RecyclerView = find(controller.get().window.decorView) { it is RecyclerView } as RecyclerView

    private fun find(view: View, test: (View) -> Boolean): View? = when {
        test(view) -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), test) }
        else -> null
    }

    @Test
    fun showsTheServedBooksInEachTab() {
        settle { list().adapter!!.itemCount > 0 }
        assertEquals(12, list().adapter!!.itemCount)
    }
}
