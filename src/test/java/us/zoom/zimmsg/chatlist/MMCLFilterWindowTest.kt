/*
 * Tests the chat-list filter window under Robolectric. Each pick() shows the window from a
 * fragment and finds the list view in the dialog it opened. It then lays that list out so its rows
 * exist, clicks one row and idles. Filters posted to the window's LiveData are collected in
 * posted. Picking a row posts its filter, picking the selected one again posts null, and
 * reapplySelection() posts the current filter again.
 */
package us.zoom.zimmsg.chatlist

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import us.zoom.proguard.BaseFragment
import us.zoom.proguard.FirstChatListFilter
import us.zoom.proguard.SecondChatListFilter
import us.zoom.proguard.ChatListFilter

@RunWith(RobolectricTestRunner::class)
class MMCLFilterWindowTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own activity, fragment,
     * window and posted list.
     */
    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    private val fragment = BaseFragment().also {
        // commitNow attaches the fragment before window.show() is handed it.
        activity.supportFragmentManager.beginTransaction().add(it, "host").commitNow()
    }
    private val window = MMCLFilterWindow()
    private val posted = mutableListOf<ChatListFilter?>()

    private fun pick(position: Int): ListView {
        window.show(fragment)
        shadowOf(Looper.getMainLooper()).idle()
        val list = findListView(ShadowDialog.getLatestDialog().window!!.decorView)!!
        // Measuring and laying out the list creates its row views, which getChildAt() and
        // performItemClick() need.
        list.measure(0, 0)
        list.layout(0, 0, 480, 800)
        list.performItemClick(list.getChildAt(position), position, position.toLong())
        shadowOf(Looper.getMainLooper()).idle()
        return list
    }

    private fun findListView(view: View): ListView? = when (view) {
        is ListView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findListView(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun pickingAFilterPostsItAndPickingItAgainClearsIt() {
        window.getFilterLiveData().observeForever { posted += it }
        pick(1)
        assertTrue(posted.last() is SecondChatListFilter)
        assertEquals("Mentions", window.getSelectedFilter()?.let { activity.getString(it.titleRes()) })

        val list = pick(0)
        assertTrue(posted.last() is FirstChatListFilter)
        // The menu shown for that pick marked only the filter selected then.
        val rows = (0 until list.childCount).map { list.getChildAt(it) as TextView }
        // The end drawable marks the selected row. In the menu opened for the second pick, row 1
        // (the filter chosen first) is marked and row 0 is not.
        assertEquals(listOf(false, true), rows.take(2).map { it.compoundDrawablesRelative[2] != null })

        pick(0)
        assertNull(posted.last())
        assertNull(window.getSelectedFilter())
    }

    @Test
    fun reapplyingKeepsTheSelectedFilter() {
        window.getFilterLiveData().observeForever { posted += it }
        pick(1)
        window.reapplySelection()
        // Idling lets the re-posted value reach the observer before posted is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(posted.last() is SecondChatListFilter)
        assertTrue(window.getSelectedFilter() is SecondChatListFilter)
    }
}
