package app.participant

/** The local participant's answer from the waiting room: none yet, accepted or rejected. */
enum class MeetingEvent {
    NONE,
    ACCEPTED,
    REJECTED,
}
