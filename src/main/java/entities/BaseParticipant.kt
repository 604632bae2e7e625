package entities

/** What every participant shown in a meeting has: its peer id. */
interface BaseParticipant {
    val id: String
}
