package com.belrozo.videobox.view.mm

import android.os.Looper
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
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
    fun sideEffectsScrollToastAndTellHowManyMessagesAreGone() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = MMRemindersFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        val looper = shadowOf(Looper.getMainLooper())
        val viewModel = fragment.viewModel

        viewModel.setReminders((1..40).map { "Reminder $it" }, expired = 0)
        looper.idle()
        assertEquals(null, fragment.dialog)

        viewModel.scrollTo(-1)
        looper.idleFor(Duration.ofSeconds(2))
        val layoutManager = fragment.binding.recyclerView.layoutManager as LinearLayoutManager
        assertEquals(0, layoutManager.findFirstVisibleItemPosition())
        viewModel.scrollTo(30)
        looper.idleFor(Duration.ofSeconds(2))
        assertTrue(layoutManager.findLastVisibleItemPosition() >= 30)

        viewModel.showToast(R.string.zm_chat_panel_opt_reminders)
        looper.idle()
        assertEquals("Reminders", ShadowToast.getTextOfLatestToast())

        viewModel.setReminders(listOf("Reminder 1"), expired = 1)
        looper.idle()
        val first = fragment.dialog!!
        viewModel.setReminders(emptyList(), expired = 3)
        looper.idle()
        // The newer notice replaces the older one.
        assertFalse(first.isShowing)
        assertNotSame(first, fragment.dialog)
        val message = fragment.dialog!!.findViewById<TextView>(android.R.id.message)
        assertEquals("3 messages are no longer available", message!!.text.toString())
    }
}
