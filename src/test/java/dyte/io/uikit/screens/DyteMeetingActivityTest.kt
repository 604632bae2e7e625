package dyte.io.uikit.screens

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import app.participant.MeetingInfo
import com.belrozo.videobox.LauncherActivity
import core.Meeting
import core.MeetingFactory
import dyte.io.uikit.view.DyteGridPaginatorView
import dyte.io.uikit.view.DyteMeetingTitleView
import dyte.io.uikit.view.DyteParticipantCountView
import dyte.uikit.ChatViewIds
import dyte.uikit.UiKitInfo
import dyte.uikit.UiKitProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import settings.MeetingType
import standin.MeetingServer
import java.time.Duration

/** The meeting screen of the UI kit, opened as the program opens it, on the stand-in meeting server. */
@RunWith(RobolectricTestRunner::class)
class DyteMeetingActivityTest {
    private val server = MeetingServer().start()
    private val others = mutableListOf<Meeting>()

    @After
    fun tearDown() {
        runBlocking { others.forEach { it.leave() } }
        server.stop()
        // the next test starts with no UI kit, as the program does
        UiKitProvider::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(UiKitProvider, null)
    }

    private fun <T : View> Activity.find(type: Class<T>): T = window.decorView.findAll(type).single()

    private fun <T : View> View.findAll(type: Class<T>): List<T> = when {
        type.isInstance(this) -> listOf(type.cast(this)!!)
        this is android.view.ViewGroup -> (0 until childCount).flatMap { getChildAt(it).findAll(type) }
        else -> emptyList()
    }

    /** Runs the main looper until [condition] holds, as the meeting's replies arrive. */
    private fun waitFor(condition: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (condition()) return
            Thread.sleep(50)
        }
        error("condition not met")
    }

    private fun otherClient(activity: Activity, info: MeetingInfo): Meeting =
        MeetingFactory.create(activity).also {
            others += it
            it.init(info)
            runBlocking { it.join() }
        }

    @Test
    fun launcherOpensTheMeetingWhoseHeaderCountsASecondClient() {
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        launcher.window.decorView.findAll(Button::class.java).single { it.text == "Meeting" }.performClick()
        val meeting = Robolectric.buildActivity(DyteMeetingActivity::class.java, shadowOf(launcher).nextStartedActivity).setup().get()
        val count = meeting.find(DyteParticipantCountView::class.java)

        assertEquals("room-1", meeting.find(DyteMeetingTitleView::class.java).text)
        waitFor { count.text == "1 participant" }

        otherClient(launcher, MeetingInfo("room-1", "Second"))
        waitFor { count.text == "2 participants" }
    }

    @Test
    fun chatEntrySendsAMessageThatItsListShows() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        UiKitProvider.getOrCreate(UiKitInfo(host, MeetingInfo("room-4", "First"))).launch()
        val meeting = Robolectric.buildActivity(DyteMeetingActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        val count = meeting.find(DyteParticipantCountView::class.java)
        waitFor { count.text == "1 participant" }

        meeting.window.decorView.findAll(Button::class.java).single { it.text == "Chat" }.performClick()
        val chat = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        chat.window!!.decorView.findAll(android.widget.EditText::class.java).single().setText("Hello")
        chat.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()

        waitFor { chat.window!!.decorView.findAll(TextView::class.java).any { it.id == ChatViewIds.chat_message_text_view && it.text.toString() == "Hello" } }
    }

    @Test
    fun paginatorMovesTheGridToTheNextPage() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val info = MeetingInfo("room-2", "First", meetingType = MeetingType.WEBINAR, pageSize = 1)
        UiKitProvider.getOrCreate(UiKitInfo(host, info)).launch()
        val meeting = Robolectric.buildActivity(DyteMeetingActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        val paginator = meeting.find(DyteGridPaginatorView::class.java)
        val page = { paginator.findAll(TextView::class.java).single { it !is Button }.text.toString() }
        otherClient(host, info.copy(displayName = "Second"))
        otherClient(host, info.copy(displayName = "Third"))
        waitFor { page().substringAfter("/ ").toInt() > 1 }
        assertEquals(View.VISIBLE, paginator.visibility)
        assertEquals("1 /", page().substringBefore(" /") + " /")

        paginator.findAll(Button::class.java).last().performClick()
        waitFor { page().startsWith("2 /") }
    }

    @Test
    fun pluginSheetOfARoomWithoutPluginsSaysSo() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        UiKitProvider.getOrCreate(UiKitInfo(host, MeetingInfo("room-3", "First"))).launch()
        val meeting = Robolectric.buildActivity(DyteMeetingActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()

        meeting.window.decorView.findAll(Button::class.java).single { it.text == "Plugins" }.performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val sheet = ShadowDialog.getLatestDialog().window!!.decorView
        assertEquals("Plugins", sheet.findViewById<TextView>(ChatViewIds.header_text_view_title).text)
        assertEquals(View.VISIBLE, sheet.findViewById<View>(ChatViewIds.plugins_text_view_no_plugins).visibility)
        assertEquals(View.GONE, sheet.findViewById<View>(ChatViewIds.plugins_recycler_view).visibility)
    }

    @Test
    fun pluginSheetListsTheRoomsPluginsAndActivatesOne() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val whiteboard = app.plugin.Plugin("whiteboard", "Whiteboard", "")
        UiKitProvider.getOrCreate(UiKitInfo(host, MeetingInfo("room-5", "Host", hostControls = true, plugins = listOf(whiteboard)))).launch()
        val meeting = Robolectric.buildActivity(DyteMeetingActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        val count = meeting.find(DyteParticipantCountView::class.java)
        waitFor { count.text == "1 participant" }

        meeting.window.decorView.findAll(Button::class.java).single { it.text == "Plugins" }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val sheet = ShadowDialog.getLatestDialog()
        val row = sheet.window!!.decorView.findAll(TextView::class.java).single { it.id == ChatViewIds.plugin_text_view_name }
        assertEquals("Whiteboard", row.text)

        sheet.findViewById<View>(ChatViewIds.plugin_image_view_activate).performClick()
        waitFor { whiteboard.isEnabled() }
        assertEquals(false, sheet.isShowing)
    }

    @Test
    fun meetingScreenOpenedWithNoMeetingFails() {
        assertThrows(IllegalArgumentException::class.java) {
            Robolectric.buildActivity(DyteMeetingActivity::class.java).setup()
        }
    }
}
