package helpers

import settings.MeetingType

/** What each meeting type carries: a chat meeting has no audio, video or screen share. */
object MeetingTypeRules {
    fun isAudioSupported(meetingType: MeetingType?): Boolean = meetingType != MeetingType.CHAT

    fun isVideoSupported(meetingType: MeetingType?): Boolean = meetingType != MeetingType.CHAT

    fun isScreenShareSupported(meetingType: MeetingType?): Boolean = meetingType != MeetingType.CHAT
}
