package socket

/** Connection state of the room node's socket.io socket. */
sealed class SocketIoEvent {
    object Connected : SocketIoEvent()

    data class Disconnected(val code: Int, val reason: String) : SocketIoEvent()

    object Reconnecting : SocketIoEvent()

    data class ReconnectAttempt(val attempt: Int) : SocketIoEvent()
}

fun interface SocketIoListener {
    fun onEvent(event: SocketIoEvent)
}
