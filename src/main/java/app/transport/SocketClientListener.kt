package app.transport

import socketproto.SocketMessage

/** Callbacks of SocketClient; each does nothing unless overridden. */
interface SocketClientListener {
    fun onOpen(client: SocketClient) {}

    fun onStateChange(client: SocketClient, state: SocketState) {}

    fun onClose(client: SocketClient, code: Int, reason: String) {}

    fun onError(client: SocketClient, error: Exception) {}

    fun onEvent(client: SocketClient, event: SocketEvent) {}

    /** A message that is not the reply to one of this client's requests. */
    fun onMessage(client: SocketClient, message: SocketMessage) {}
}

/** A transport happening other than a message or a state change. */
data class SocketEvent(val name: String)
