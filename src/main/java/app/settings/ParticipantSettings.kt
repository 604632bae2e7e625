package app.settings

import app.participant.AccessState
import settings.MeetingType

/** What the participant's preset allows: its media, host controls, the meeting type and the chat. */
class ParticipantSettings(
    val mediaPermissions: MediaPermissions,
    private val hostControlsAllowed: Boolean,
    private val meetingType: MeetingType?,
    private val waitingRoomEnabled: Boolean = false,
    val chat: ChatPermissions = ChatPermissions(isPublicEnabled = true, isPrivateEnabled = true),
) {
    /** Messages may be sent when either chat is on. */
    val messages: MessagePermissions get() = MessagePermissions(chat.isPublicEnabled || chat.isPrivateEnabled)

    /** The room's own settings as the preset gives them. */
    fun roomConfig(): RoomConfig = RoomConfig(waitingRoomEnabled)

    fun getPermissions(): MediaPermissions = mediaPermissions

    fun getHostControlsAllowed(): Boolean = hostControlsAllowed

    fun getMeetingType(): MeetingType? = meetingType

    /** Hosts (those allowed host controls) admit or turn away the waiting room's peers. */
    fun getWaitingRoomPermissions(): WaitingRoomPermissions = WaitingRoomPermissions(hostControlsAllowed)

    /** Video is allowed by these settings and by the participant's own. */
    fun hasVideoPermission(permissions: ParticipantSettings): Boolean =
        mediaPermissions.isVideoAllowed && permissions.mediaPermissions.isVideoAllowed

    /** Audio is allowed by these settings and by the participant's own. */
    fun hasAudioPermission(permissions: ParticipantSettings): Boolean =
        mediaPermissions.isAudioAllowed && permissions.mediaPermissions.isAudioAllowed
}

/** Whether the participant may send audio and video. */
class MediaPermissions(val isAudioAllowed: Boolean, val isVideoAllowed: Boolean) {
    fun getAudio(): AccessState = if (isAudioAllowed) AccessState.ALLOWED else AccessState.NOT_ALLOWED

    fun canProduceAudio(): Boolean = isAudioAllowed

    fun canProduceVideo(): Boolean = isVideoAllowed

    fun getVideo(): VideoAccess = VideoAccess(if (isVideoAllowed) AccessState.ALLOWED else AccessState.NOT_ALLOWED)

    class VideoAccess(private val access: AccessState) {
        fun getAccess(): AccessState = access
    }
}

class WaitingRoomPermissions(private val canAccept: Boolean) {
    fun canAcceptRequests(): Boolean = canAccept
}

class RoomConfig(val isWaitingRoomEnabled: Boolean)

/** The chats the participant may send to: the public one (everyone) and private ones (chosen peers). */
class ChatPermissions(val isPublicEnabled: Boolean, val isPrivateEnabled: Boolean)

class MessagePermissions(val isAllowed: Boolean)
