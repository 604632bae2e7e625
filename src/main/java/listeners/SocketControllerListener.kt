package listeners

/** Hears the meeting's socket connection: connecting, connected, reconnected, dropped, failed, and when to join the room. */
interface SocketControllerListener {
    fun onSocketConnecting() {}

    fun onSocketConnected() {}

    fun onSocketReconnected() {}

    fun onSocketDisconnected() {}

    fun onConnectFailed() {}

    fun connectRoom() {}
}
