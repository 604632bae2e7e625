package app.files

/** The platform side of one meeting session, made anew by each UtilsProvider.initialize. */
class SessionState
