package app.transport

/** Outcome of a transport call: Success holds the reply (a SocketMessage) or null, Failure a TransportError. */
sealed class ClientResult {
    data class Success(val value: Any?) : ClientResult()

    data class Failure(val error: Any) : ClientResult()
}
