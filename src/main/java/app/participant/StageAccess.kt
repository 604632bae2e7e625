package app.participant

/** How a participant gets on the stage: at once (ALLOWED), by asking a host (CAN_REQUEST), or not at all. */
enum class StageAccess {
    ALLOWED,
    NOT_ALLOWED,
    CAN_REQUEST,
}
