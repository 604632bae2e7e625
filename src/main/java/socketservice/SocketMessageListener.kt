package socketservice

/** Called with each message of the event id it was added for; id is the sender's message id. */
interface SocketMessageListener {
    fun onMessage(event: Int, id: String?, payload: ByteArray?)
}
