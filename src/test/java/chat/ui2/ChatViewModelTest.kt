/*
 * Builds ChatViewModel against a meeting registered through UiKitProvider, then checks the public,
 * private, send and message-list state it derives from the meeting's chat settings. Each test
 * builds a fresh activity and meeting room and calls initialize before reading any state.
 */
package chat.ui2

import android.Manifest
import android.app.Activity
import app.participant.MeetingInfo
import dyte.uikit.UiKitInfo
import dyte.uikit.UiKitProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ui.PrivateChatState
import ui.PublicChatState
import java.lang.ref.WeakReference

/** The chat screen's state, from the chat permissions of the meeting's self. */
@RunWith(RobolectricTestRunner::class)
class ChatViewModelTest {
    private fun viewModel(meetingInfo: MeetingInfo): ChatViewModel {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        UiKitProvider.getOrCreate(UiKitInfo(activity, meetingInfo))
        return ChatViewModel().apply { initialize() }
    }

    @Test
    fun publicChatOffLeavesPrivateChatToSendTo() {
        val model = viewModel(MeetingInfo("room-private-only", "Ann", publicChat = false))

        assertEquals(PublicChatState.Unavailable, model.publicChatState.value)
        // With only public chat turned off, the private chat state stays null rather than
        // Unavailable, and sending is still ready.
        assertNull(model.privateChatState.value)
        assertEquals(ChatViewModel.SendReadiness.Ready, model.sendReadiness.value)
        assertTrue((model.messagesState.value as ChatViewModel.MessagesState.Loaded).isAllowed())
    }

    @Test
    fun bothChatsOffMeansNothingCanBeSent() {
        val model = viewModel(MeetingInfo("room-no-chat", "Ann", publicChat = false, privateChat = false))

        assertEquals(PrivateChatState.Unavailable, model.privateChatState.value)
        // Only with both chats off does sending become NotReady and the loaded message list refuse
        // input.
        assertEquals(ChatViewModel.SendReadiness.NotReady, model.sendReadiness.value)
        assertFalse((model.messagesState.value as ChatViewModel.MessagesState.Loaded).isAllowed())
    }

    @Test
    fun aClearedModelIsLetGoByTheMeeting() {
        val model = WeakReference(viewModel(MeetingInfo("room-cleared", "Ann")))
        model.get()!!.onCleared()
        // One GC request may not collect the object, so the collector is asked up to 20 times
        // while the reference still holds. An empty reference shows that onCleared dropped what
        // the meeting held.
        repeat(20) { if (model.get() != null) System.gc() }
        assertNull(model.get())
    }
}
