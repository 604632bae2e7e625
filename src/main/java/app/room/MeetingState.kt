package app.room

/** The local peer's place in the meeting. */
enum class MeetingState { WAITING }
