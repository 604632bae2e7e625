package app.settings

import app.participant.AccessState
import settings.MeetingType

/** What the participant's preset allows: its media, host controls and the meeting type. */
class ParticipantSettings(
    val mediaPermissions: MediaPermissions,
    private val hostControlsAllowed: Boolean,
    private val meetingType: MeetingType?,
) {
    fun getPermissions(): MediaPermissions = mediaPermissions

    fun getHostControlsAllowed(): Boolean = hostControlsAllowed

    fun getMeetingType(): MeetingType? = meetingType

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

    fun getVideo(): VideoAccess = VideoAccess(if (isVideoAllowed) AccessState.ALLOWED else AccessState.NOT_ALLOWED)

    class VideoAccess(private val access: AccessState) {
        fun getAccess(): AccessState = access
    }
}
