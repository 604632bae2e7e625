/*
 * Exposes a meeting's chat availability to the UI as LiveData. initialize registers a
 * MeetingListener and derives the first public, private and send states from the self
 * participant's stats and permissions. After that, the listener switches public or private chat
 * between Enabled, which carries the chat uuid, and Disabled. onCleared removes the listener
 * again.
 */
package chat.ui2

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.participant.SelfParticipant
import listeners.MeetingListener
import ui.PrivateChatState
import ui.PublicChatState
import dyte.uikit.UiKitProvider

class ChatViewModel : ViewModel() {

    sealed class SendReadiness {
        object Ready : SendReadiness()
        object NotReady : SendReadiness()
    }

    sealed class MessagesState {
        class Loaded(
            private val self: SelfParticipant,
            private val allowed: Boolean,
        ) : MessagesState() {
            fun isAllowed() = allowed
        }
    }

    val publicChatState = MutableLiveData<PublicChatState>()
    val privateChatState = MutableLiveData<PrivateChatState>()

    val sendReadiness = MutableLiveData<SendReadiness>()


    val messagesState = MutableLiveData<MessagesState>()

    /**
     * Fetched once when the view model is created; every property and the listener read this same
     * meeting.
     */
    private val meeting = UiKitProvider.getMeeting()

    val localParticipant: SelfParticipant
        get() = meeting.self


    public override fun onCleared() {
        meeting.removeListener(listener)
        super.onCleared()
    }

    fun changeDisplayName(name: String) {
        meeting.self.displayName = name
    }

    /**
     * Until this runs, every LiveData value is null and no listener is registered.
     */
    fun initialize() {
        meeting.addListener(listener)

        val participantStats = meeting.self.getParticipantStats()
        messagesState.value = MessagesState.Loaded(
            meeting.self,
            participantStats.messages.isAllowed,
        )

        if (!participantStats.chat.isPublicEnabled || !meeting.self.hasMicrophonePermission()) {
            publicChatState.value = PublicChatState.Unavailable
        }

        if (!participantStats.chat.isPrivateEnabled || !meeting.self.hasCameraPermission()) {
            privateChatState.value = PrivateChatState.Unavailable
        }

        // NotReady only when both chats were marked Unavailable just above; a state left unset
        // stays null and counts as available, so one usable chat is enough for Ready.
        sendReadiness.value =
            if (publicChatState.value == PublicChatState.Unavailable && privateChatState.value == PrivateChatState.Unavailable) {
                SendReadiness.NotReady
            } else {
                SendReadiness.Ready
            }
    }

    /**
     * These callbacks do not recompute sendReadiness, so it keeps the value set by initialize.
     */
    private val listener = object : MeetingListener {
        override fun onPublicChatChanged(enabled: Boolean) {
            super.onPublicChatChanged(enabled)
            publicChatState.value =
                if (enabled) PublicChatState.Enabled(meeting.chat.uuid)
                else PublicChatState.Disabled
        }

        override fun onPrivateChatChanged(enabled: Boolean) {
            super.onPrivateChatChanged(enabled)
            privateChatState.value =
                if (enabled) PrivateChatState.Enabled(meeting.chat.uuid)
                else PrivateChatState.Disabled
        }
    }
}
