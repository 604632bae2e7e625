package app.call

/** Told when the screen share stops from outside the app (the system's stop button). */
interface WaitlistHostSocketHandler {
    suspend fun onScreenShareStopped()
}
