/*
 * Opens the Reminders entry from LauncherActivity and works MMRemindersFragment through its view
 * model. It covers the seeded reminders and expired-message notice, scrolling, a toast from a
 * string resource, and the replacement of the notice. The main looper is idled after each
 * view-model call, so its effects reach the views before they are checked.
 */
package com.belrozo.videobox.view.mm

import android.os.Looper
import android.widget.TextView
import android.view.ViewGroup
import android.widget.Button
import com.belrozo.videobox.LauncherActivity
import androidx.recyclerview.widget.LinearLayoutManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import us.zoom.videomeetings.R

@RunWith(RobolectricTestRunner::class)
class MMRemindersFragmentTest {

    @Test
    fun launcherOpensTheRemindersOfTheMessengerAndTheirSideEffects() {
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        val entries = (launcher.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup
        (0 until entries.childCount).map(entries::getChildAt).first { (it as Button).text == "Reminders" }.performClick()
        val looper = shadowOf(Looper.getMainLooper())
        looper.idle()
        val fragment = launcher.supportFragmentManager.fragments.single() as MMRemindersFragment
        val list = fragment.binding.recyclerView
        assertEquals(
            listOf("Send the slides to the team", "Book the room for Thursday", "Reply to Ann about the budget"),
            (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() }
        )
        val seeded = fragment.dialog!!
        assertEquals("2 messages are no longer available", seeded.findViewById<TextView>(android.R.id.message)!!.text.toString())
        val viewModel = fragment.viewModel

        viewModel.setReminders((1..40).map { "Reminder $it" }, expired = 0)
        looper.idle()
        // An expired count of zero leaves the current notice in place, as the same dialog
        // instance.
        assertSame(seeded, fragment.dialog)

        // A position of -1 ends at the top of the list. Idling two seconds of main-thread time
        // lets the scroll finish before the layout manager is read.
        viewModel.scrollTo(-1)
        looper.idleFor(Duration.ofSeconds(2))
        val layoutManager = fragment.binding.recyclerView.layoutManager as LinearLayoutManager
        assertEquals(0, layoutManager.findFirstVisibleItemPosition())
        viewModel.scrollTo(30)
        looper.idleFor(Duration.ofSeconds(2))
        // Of the 40 rows, row 30 starts off screen, so a last visible position of 30 or more shows
        // that the scroll reached it.
        assertTrue(layoutManager.findLastVisibleItemPosition() >= 30)

        viewModel.showToast(R.string.zm_chat_panel_opt_reminders)
        looper.idle()
        assertEquals("Reminders", ShadowToast.getTextOfLatestToast())

        viewModel.setReminders(emptyList(), expired = 3)
        looper.idle()
        // The newer notice replaces the older one.
        assertFalse(seeded.isShowing)
        assertNotSame(seeded, fragment.dialog)
        val message = fragment.dialog!!.findViewById<TextView>(android.R.id.message)
        assertEquals("3 messages are no longer available", message!!.text.toString())
    }
}
