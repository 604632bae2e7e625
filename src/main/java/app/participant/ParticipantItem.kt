package app.participant

/** One member of a chat meeting's participant list. */
data class ParticipantItem(val id: String, val userId: String, val displayName: String, val picture: String?)
