package app.participant

/** Whether a preset lets the participant use a medium. */
enum class AccessState {
    ALLOWED,
    NOT_ALLOWED,
}
