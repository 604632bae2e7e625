/*
 * Robolectric tests drive DyteMeetingActivity end to end against a MeetingServer that each test
 * instance starts. The screen is opened either by pressing the launcher's "Meeting" button or by
 * calling UiKitProvider.getOrCreate(...).launch() from a bare Activity, and then building the
 * intent that was started. Extra clients join the same room through MeetingFactory and are kept in
 * `others` so tearDown can make them leave. Replies arrive asynchronously, so assertions go
 * through waitFor, which advances the main looper and sleeps between checks. tearDown nulls
 * UiKitProvider's `instance` field by reflection, so every test creates its own UI kit.
 */
package dyte.io.uikit.screens

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat.checkSelfPermission
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.participant.MeetingInfo
import com.belrozo.videobox.LauncherActivity
import core.Meeting
import core.MeetingFactory
import dyte.io.uikit.view.DyteClockView
import dyte.io.uikit.view.DyteGridPaginatorView
import dyte.io.uikit.view.DyteMeetingTitleView
import dyte.io.uikit.view.DyteParticipantCountView
import dyte.io.uikit.view.DyteRecordingIndicator
import io.dyte.core.VideoView
import dyte.uikit.ChatViewIds
import dyte.uikit.UiKitInfo
import dyte.uikit.UiKitProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowDialog
import settings.MeetingType
import standin.MeetingServer
import standin.record
import java.time.Duration

/** The meeting screen of the UI kit, opened as the program opens it, on the stand-in meeting server. */
@RunWith(RobolectricTestRunner::class)
class DyteMeetingActivityTest {
    /**
     * JUnit builds a new instance for each test, so each test gets a server started here and
     * stopped in tearDown.
     */
    private val server = MeetingServer().start()
    /**
     * Every meeting made by otherClient is added here, even if its join later fails, so tearDown
     * can leave it.
     */
    private val others = mutableListOf<Meeting>()

    @After
    fun tearDown() {
        // the screen's meeting leaves too, or it would rejoin its room on the next test's server
        val screens = listOfNotNull(runCatching { UiKitProvider.getMeeting() }.getOrNull())
        // getMeeting throws when no UI kit meeting exists, as closingTheScreenLeavesTheRoom shows,
        // hence the runCatching; failed leaves are swallowed so one bad client cannot stop the
        // rest or skip server.stop.
        runBlocking { (others + screens).forEach { runCatching { it.leave() } } }
        // Stopped only after the leaves, so their requests can still reach the server.
        server.stop()
        // the next test starts with no UI kit, as the program does
        UiKitProvider::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(UiKitProvider, null)
    }

    /**
     * single() fails the test when the window holds zero views of the type or more than one.
     */
    private fun <T : View> Activity.find(type: Class<T>): T = window.decorView.findAll(type).single()

    /**
     * Depth-first walk that returns matches in child order; a view that matches is returned
     * without searching its own children.
     */
    private fun <T : View> View.findAll(type: Class<T>): List<T> = when {
        type.isInstance(this) -> listOf(type.cast(this)!!)
        this is android.view.ViewGroup -> (0 until childCount).flatMap { getChildAt(it).findAll(type) }
        else -> emptyList()
    }

    /** Runs the main looper until [condition] holds, as the meeting's replies arrive. */
    private fun waitFor(condition: () -> Boolean) {
        // At most 200 rounds of 50 ms looper time plus 50 ms real sleep, so about 10 s of each
        // before giving up. The condition is checked only after idling, so even a condition that
        // already holds costs one round.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (condition()) return
            // The real sleep gives threads other than the main looper time to deliver replies,
            // which idling the looper alone would not do.
            Thread.sleep(50)
        }
        error("condition not met")
    }

    /** Presses the launcher's "Meeting" entry, after [before], and opens the screen that it starts. */
    private fun openFromLauncher(before: (LauncherActivity) -> Unit = {}): Pair<LauncherActivity, ActivityController<DyteMeetingActivity>> {
        // setup() runs the launcher through create, start and resume, so its buttons exist before
        // [before] runs.
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        before(launcher)
        // single { } fails if the launcher shows no button labelled "Meeting" or more than one.
        launcher.window.decorView.findAll(Button::class.java).single { it.text == "Meeting" }.performClick()
        // The meeting screen is built from the intent the launcher actually started, so it gets
        // the same extras. The launcher is returned too, so tests can use it as the context for
        // other clients.
        return launcher to Robolectric.buildActivity(DyteMeetingActivity::class.java, shadowOf(launcher).nextStartedActivity).setup()
    }

    private fun otherClient(activity: Activity, info: MeetingInfo): Meeting =
        MeetingFactory.create(activity).also {
            others += it
            it.init(info)
            runBlocking { it.join() }
        }

    @Test
    fun launcherOpensTheMeetingWhoseHeaderCountsASecondClient() {
        val (launcher, screen) = openFromLauncher()
        val meeting = screen.get()
        val count = meeting.find(DyteParticipantCountView::class.java)

        // The header title shows the room name that the launcher's meeting uses.
        assertEquals("room-1", meeting.find(DyteMeetingTitleView::class.java).text)
        // Waiting for one participant first ensures self has joined before the second client
        // arrives.
        waitFor { count.text == "1 participant" }

        // a second host, whom the room's waiting room lets in
        otherClient(launcher, MeetingInfo("room-1", "Second", hostControls = true))
        // The count is plural once the second host is admitted.
        waitFor { count.text == "2 participants" }
    }

    @Test
    fun headerClockCountsFromTheRoomsStart() {
        // Before the launcher is pressed, an early host joins room-1 and the test sleeps 3 s of
        // real time, so the room's start precedes the screen's opening.
        val screen = openFromLauncher {
            otherClient(it, MeetingInfo("room-1", "Early", hostControls = true))
            Thread.sleep(3000)
        }.second.get()
        val clock = screen.find(DyteClockView::class.java)

        // startedAt is filled in only after the room's state arrives, so the clock is read after
        // that.
        waitFor { UiKitProvider.getMeeting().startedAt != null }
        // One second of looper time lets the clock redraw. The comparison then works on
        // zero-padded "mm:ss" text, whose string order matches time order: for example "00:04" >=
        // "00:03", but "00:01" is not.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // the room began 3 s before the screen opened, though the screen has shown it for about 1 s
        assertTrue(clock.text.toString(), clock.text.toString() >= "00:03")
    }

    private fun Activity.openChat(): AlertDialog {
        // Taking the latest dialog and casting it fails with ClassCastException if Chat opens
        // anything other than an AlertDialog.
        window.decorView.findAll(Button::class.java).single { it.text == "Chat" }.performClick()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test
    fun chatSendIsOfferedOnceTheUserGrantsThePermissionsTheMeetingAsksFor() {
        val meeting = openFromLauncher().second.get()
        // The chat is opened only after self has joined, so the permission request has begun.
        waitFor { meeting.find(DyteParticipantCountView::class.java).text == "1 participant" }
        val chat = meeting.openChat()
        // The positive button is the send button, and it stays disabled until both permissions are
        // granted.
        val send = chat.getButton(DialogInterface.BUTTON_POSITIVE)
        assertFalse(send.isEnabled)

        // the meeting asks for both at once; an ask made while the request is open waits for its answer
        waitFor { shadowOf(meeting).lastRequestedPermission != null }
        val asked = shadowOf(meeting).lastRequestedPermission
        assertEquals(setOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO), asked.requestedPermissions.toSet())
        // A second microphone request is raised through selfController's listeners while the first
        // request is still open; the next assertion shows it made no new system request.
        UiKitProvider.getMeeting().selfController.notifyListeners { it.onRequestAudio() }
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(asked, shadowOf(meeting).lastRequestedPermission)

        // the user allows the camera only, and is asked again for the microphone, which he allows
        shadowOf(meeting.application).grantPermissions(Manifest.permission.CAMERA)
        // Grant results come from the real permission state: CAMERA is granted and RECORD_AUDIO is
        // denied. That partial answer is what makes the screen ask again for the microphone alone.
        meeting.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, asked.requestedPermissions.map { checkSelfPermission(meeting, it) }.toIntArray())
        waitFor { shadowOf(meeting).lastRequestedPermission !== asked }
        val again = shadowOf(meeting).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), again.requestedPermissions.toList())
        shadowOf(meeting.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // 0 is PackageManager.PERMISSION_GRANTED, matching the grant made just before.
        meeting.onRequestPermissionsResult(again.requestCode, again.requestedPermissions, intArrayOf(0))
        waitFor { send.isEnabled }

        // The dialog has exactly one EditText, the message field.
        chat.window!!.decorView.findAll(EditText::class.java).single().setText("Hello")
        send.performClick()
        // The sent text must appear in a view with the chat message id, which shows that the send
        // went through the meeting and back.
        waitFor { chat.window!!.decorView.findAll(TextView::class.java).any { it.id == ChatViewIds.chat_message_text_view && it.text.toString() == "Hello" } }
    }

    @Test
    fun aReceivedMessageShowsOnTheChatListsBackground() {
        val (launcher, screen) = openFromLauncher()
        val chat = screen.get().openChat()
        // The second client joins after the dialog is open, so its message arrives while the chat
        // list is showing.
        val other = otherClient(launcher, MeetingInfo("room-1", "Second", hostControls = true))
        runBlocking { other.chat.sendTextMessage("Hi there") }

        val text = { chat.window!!.decorView.findAll(TextView::class.java).firstOrNull { it.id == ChatViewIds.chat_message_text_view } }
        waitFor { text()?.text.toString() == "Hi there" }
        // Walks up the parents of the message text to the first one whose background is a
        // ColorDrawable; firstNotNullOf throws if none has one.
        val behind = generateSequence(text()!!.parent as View) { it.parent as? View }.firstNotNullOf { (it.background as? ColorDrawable)?.color }
        // The text colour must differ from that background, or the message could not be seen.
        assertNotEquals(behind, text()!!.currentTextColor)
    }

    @Test
    fun gridShowsEveryTileOfAFullPage() {
        // A bare Activity stands in for the host app, so the UI kit itself starts the meeting
        // screen.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val info = MeetingInfo("room-7", "First")
        UiKitProvider.getOrCreate(UiKitInfo(host, info)).launch()
        val meeting = Robolectric.buildActivity(DyteMeetingActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        // Four more clients plus self give five participants, which is the tile count awaited
        // below.
        listOf("Second", "Third", "Fourth", "Fifth").forEach { otherClient(host, info.copy(displayName = it)) }

        val tiles = { meeting.window.decorView.findAll(VideoView::class.java) }
        waitFor { tiles().size == 5 }
        val shown = Rect()
        // getGlobalVisibleRect is false for a tile that is not visible at all, and the visible
        // height equals the full height only when the tile is not clipped.
        tiles().forEach { assertTrue(it.height > 0 && it.getGlobalVisibleRect(shown) && shown.height() == it.height) }
    }

    @Test
    fun headerHearsSelfJoinAndLeaveALiveStreamStage() {
        val context = RuntimeEnvironment.getApplication()
        // Builds camera characteristics that carry only a lens facing.
        fun camera(facing: Int) = ShadowCameraCharacteristics.newCameraCharacteristics().also { shadowOf(it).set(CameraCharacteristics.LENS_FACING, facing) }
        // A front and a back camera are registered, so switching the camera is possible.
        shadowOf(context.getSystemService(CameraManager::class.java)).apply {
            addCamera("0", camera(CameraCharacteristics.LENS_FACING_FRONT))
            addCamera("1", camera(CameraCharacteristics.LENS_FACING_BACK))
        }
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // a host, who goes on the stage without asking
        UiKitProvider.getOrCreate(UiKitInfo(activity, MeetingInfo("room-6", "Ann", meetingType = MeetingType.LIVESTREAM, hostControls = true))).launch()
        val screen = Robolectric.buildActivity(DyteMeetingActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val ann = UiKitProvider.getMeeting()
        // The switch camera control is looked up by id, since it must be present even while it is
        // hidden.
        val switchCamera = screen.findViewById<View>(ChatViewIds.imageview_dyte_header_switch_camera)
        waitFor { screen.find(DyteParticipantCountView::class.java).text == "1 participant" }

        // Joining the stage must show the switch camera button, and leaving must hide it again.
        runBlocking { ann.stage.join() }
        waitFor { switchCamera.visibility == View.VISIBLE }
        runBlocking { ann.stage.leave() }
        waitFor { switchCamera.visibility == View.GONE }
    }

    @Test
    fun recordingIndicatorFollowsTheRoomsRecording() {
        val meeting = openFromLauncher().second.get()
        val indicator = meeting.find(DyteRecordingIndicator::class.java)
        waitFor { meeting.find(DyteParticipantCountView::class.java).text == "1 participant" }
        assertEquals(View.GONE, indicator.visibility)

        // Recording is toggled on the server's room; the screen learns of it only through the
        // meeting, and the indicator follows it both ways.
        server.room("room-1").record(true)
        waitFor { indicator.visibility == View.VISIBLE }
        server.room("room-1").record(false)
        waitFor { indicator.visibility == View.GONE }
    }

    @Test
    fun launcherUserHostsTheRoomAndIsOfferedToAdmitAWaitingPeer() {
        val (launcher, screen) = openFromLauncher()
        val meeting = screen.get()
        waitFor { meeting.find(DyteParticipantCountView::class.java).text == "1 participant" }

        // This client has waiting room enabled and no host controls, so it lands in the waitlist
        // instead of joining.
        otherClient(launcher, MeetingInfo("room-1", "Second", waitingRoomEnabled = true))
        waitFor { UiKitProvider.getMeeting().participants.getWaitlist().isNotEmpty() }
        meeting.window.decorView.findAll(Button::class.java).single { it.text == "Participants" }.performClick()
        val admit = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE)
        // The self user hosts room-1, so the participants dialog offers to admit those waiting.
        assertEquals("Admit all", admit.text)
        admit.performClick()
        waitFor { UiKitProvider.getMeeting().participants.getWaitlist().isEmpty() }
    }

    @Test
    fun closingTheScreenLeavesTheRoom() {
        val (launcher, screen) = openFromLauncher()
        // self is captured now, because after the screen closes getMeeting throws.
        val self = UiKitProvider.getMeeting().self
        val other = otherClient(launcher, MeetingInfo("room-1", "Second", hostControls = true))
        // The other client must see self present before the close, or the later absence would
        // prove nothing.
        waitFor { other.participants.getPresentParticipants().any { it.id == self.id } }

        // finish() is followed by driving the lifecycle to destroy, as Robolectric does not do
        // that on its own.
        screen.get().finish()
        screen.pause().stop().destroy()
        waitFor { other.participants.getPresentParticipants().none { it.id == self.id } }
        // Closing the screen also clears the UI kit's meeting.
        assertThrows(IllegalArgumentException::class.java) { UiKitProvider.getMeeting() }
    }

    @Test
    fun paginatorMovesTheGridToTheNextPage() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // With webinar mode and a page size of 1, three participants need more than one page.
        val info = MeetingInfo("room-2", "First", meetingType = MeetingType.WEBINAR, pageSize = 1)
        UiKitProvider.getOrCreate(UiKitInfo(host, info)).launch()
        val meeting = Robolectric.buildActivity(DyteMeetingActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        val paginator = meeting.find(DyteGridPaginatorView::class.java)
        // Button extends TextView, so the page label is the only TextView inside the paginator
        // that is not a Button; its text looks like "1 / 3".
        val page = { paginator.findAll(TextView::class.java).single { it !is Button }.text.toString() }
        otherClient(host, info.copy(displayName = "Second"))
        otherClient(host, info.copy(displayName = "Third"))
        // Waits until the total after "/ " exceeds 1, which shows the other clients have been
        // paged.
        waitFor { page().substringAfter("/ ").toInt() > 1 }
        assertEquals(View.VISIBLE, paginator.visibility)
        assertEquals("1 /", page().substringBefore(" /") + " /")

        // The last button in the paginator's view order is taken as the one that moves forward.
        paginator.findAll(Button::class.java).last().performClick()
        waitFor { page().startsWith("2 /") }
    }

    @Test
    fun pluginSheetOfARoomWithoutPluginsSaysSo() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // room-3 is opened directly, unlike the launcher's room-1, and its sheet must report that
        // there are no plugins.
        UiKitProvider.getOrCreate(UiKitInfo(host, MeetingInfo("room-3", "First"))).launch()
        val meeting = Robolectric.buildActivity(DyteMeetingActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()

        meeting.window.decorView.findAll(Button::class.java).single { it.text == "Plugins" }.performClick()
        // Idling lets the sheet lay itself out before its views are read.
        shadowOf(Looper.getMainLooper()).idle()

        val sheet = ShadowDialog.getLatestDialog().window!!.decorView
        assertEquals("Plugins", sheet.findViewById<TextView>(ChatViewIds.header_text_view_title).text)
        assertEquals(View.VISIBLE, sheet.findViewById<View>(ChatViewIds.plugins_text_view_no_plugins).visibility)
        assertEquals(View.GONE, sheet.findViewById<View>(ChatViewIds.plugins_recycler_view).visibility)
    }

    @Test
    fun launcherRoomsPluginIsActivatedFromTheSheet() {
        val meeting = openFromLauncher().second.get()
        val count = meeting.find(DyteParticipantCountView::class.java)
        waitFor { count.text == "1 participant" }

        meeting.window.decorView.findAll(Button::class.java).single { it.text == "Plugins" }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val sheet = ShadowDialog.getLatestDialog()
        // Exactly one plugin row appears in the launcher's room.
        val row = sheet.window!!.decorView.findAll(TextView::class.java).single { it.id == ChatViewIds.plugin_text_view_name }
        assertEquals("Whiteboard", row.text)

        sheet.findViewById<View>(ChatViewIds.plugin_image_view_activate).performClick()
        // Activation counts only once the meeting reports the whiteboard plugin as active and
        // enabled.
        waitFor { UiKitProvider.getMeeting().plugins.getActivePluginList().any { it.id == "whiteboard" && it.isEnabled() } }
        // Activating a plugin also dismisses the sheet.
        assertEquals(false, sheet.isShowing)
    }

    @Test
    fun aClosedPluginSheetNoLongerHearsThePlugins() {
        val meeting = openFromLauncher().second.get()
        waitFor { meeting.find(DyteParticipantCountView::class.java).text == "1 participant" }
        meeting.window.decorView.findAll(Button::class.java).single { it.text == "Plugins" }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val sheet = ShadowDialog.getLatestDialog()
        // The adapter is held after the sheet closes, so any later update to it would show.
        val rows = sheet.findViewById<RecyclerView>(ChatViewIds.plugins_recycler_view).adapter as ListAdapter<*, *>
        // The list instance is kept; ListAdapter swaps in a new instance on each submitList.
        val shown = rows.currentList
        sheet.findViewById<View>(ChatViewIds.header_button_close).performClick()
        // The sheet lives in a fragment tagged "plugins", so its removal marks the close.
        waitFor { meeting.supportFragmentManager.findFragmentByTag("plugins") == null }

        runBlocking { UiKitProvider.getMeeting().plugins.activatePlugin("whiteboard", true) }
        waitFor { UiKitProvider.getMeeting().plugins.getActivePluginList().any { it.id == "whiteboard" && it.isEnabled() } }
        // Real time and a looper idle give any plugin listener left behind the chance to run.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        // The same instance means nothing was submitted after the sheet closed.
        assertSame(shown, rows.currentList)
    }

    @Test
    fun meetingScreenOpenedWithNoMeetingFails() {
        assertThrows(IllegalArgumentException::class.java) {
            // Building the screen with no intent, and so with no meeting, must throw.
            Robolectric.buildActivity(DyteMeetingActivity::class.java).setup()
        }
    }
}
