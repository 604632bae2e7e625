package app.participant

/** The older form of a meeting's info, which the UI kit still holds a place for; it makes none. */
class LegacyMeetingInfo
