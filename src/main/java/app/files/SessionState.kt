package app.files

/** The platform side's state of the current meeting session. */
class SessionState
