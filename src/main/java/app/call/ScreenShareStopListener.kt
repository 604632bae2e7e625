package app.call

/** Told when the screen share stops from outside the app (the system's stop button). */
interface ScreenShareStopListener {
    suspend fun onScreenShareStopped()
}
