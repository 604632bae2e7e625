package settings

/** The room as this meeting was asked to join it: its name and kind. */
data class RoomSettings(val roomName: String, val meetingType: MeetingType)
