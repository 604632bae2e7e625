package app.transport

/** Connection state of the socket service's websocket, as reported to state listeners. */
sealed class SocketState {
    object Connecting : SocketState()

    object Connected : SocketState()

    object ConnectFailed : SocketState()

    /** code is the websocket close code: 1000 for a normal close. */
    data class Disconnected(val code: Int) : SocketState()

    override fun toString(): String = javaClass.simpleName
}
