package app.participant

/** Where the local participant stands with the waiting room. */
enum class WaitListStatus {
    WAITING,
}
