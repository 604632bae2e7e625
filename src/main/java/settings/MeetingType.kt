package settings

/** The kind of meeting a session joins; it decides which media and stage rules apply. */
enum class MeetingType {
    CHAT,
    WEBINAR,
    LIVESTREAM,
    HIVE,
}
