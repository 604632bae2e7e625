package app.participant

import settings.MeetingType

/**
 * The meeting to join and who joins it: the room (its id), self's name and user id, the token that
 * admits self, and what self's preset allows (media, host controls, the public and private chat). The servers are found under [baseDomain], or at the
 * `meeting.server` setting when it is set (config.ServerSettings).
 */
data class MeetingInfo(
    val id: String,
    val displayName: String,
    val userId: String = displayName,
    val authToken: String = "",
    val baseDomain: String = "meeting.local",
    val meetingType: MeetingType = MeetingType.HIVE,
    val pageSize: Int = 6,
    val audioAllowed: Boolean = true,
    val videoAllowed: Boolean = true,
    val hostControls: Boolean = false,
    val waitingRoomEnabled: Boolean = false,
    val publicChat: Boolean = true,
    val privateChat: Boolean = true,
    /** The plugins the room offers. */
    val plugins: List<app.plugin.Plugin> = emptyList(),
)
