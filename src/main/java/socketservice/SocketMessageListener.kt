package socketservice

/** Called with each message of the event id it was added for; id is the message id, empty when it has none. */
interface SocketMessageListener {
    fun onMessage(event: Int, id: String, payload: ByteArray?)
}

/** The name the participant controller gives the same listener. */
typealias SocketServiceEventListener = SocketMessageListener
