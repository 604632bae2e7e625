package socketservice

/**
 * The socket service client: binary messages tagged with an event id (SocketEvent), sent one-way
 * or as a request that waits for its reply, and listeners per event id. Callers name some calls
 * differently; those names are kept below and lead to the same calls.
 */
interface SocketService {
    suspend fun connect()

    fun setPeerId(newPeerId: String)

    fun addStateListener(listener: SocketStateListener)

    /** The reply's payload, or null when the request fails or the reply is empty. */
    suspend fun requestResponse(event: Int, data: ByteArray?, further: String? = null): ByteArray?

    fun addMessageListener(event: Int, listener: SocketMessageListener)

    fun removeMessageListener(event: Int, listener: SocketMessageListener)

    suspend fun disconnect()

    suspend fun send(event: Int, data: ByteArray?, further: String? = null)

    suspend fun request(topic: Int, data: ByteArray?): ByteArray? = requestResponse(topic, data)

    suspend fun sendForResponse(event: Int, data: ByteArray?): ByteArray? = requestResponse(event, data)

    suspend fun emit(event: Int, data: ByteArray?) = send(event, data)

    suspend fun sendMessage(event: Int, data: ByteArray?) = send(event, data)

    fun addListener(event: Int, listener: SocketMessageListener) = addMessageListener(event, listener)

    fun subscribe(event: Int, listener: SocketMessageListener) = addMessageListener(event, listener)

    fun removeListener(event: Int, listener: SocketMessageListener) = removeMessageListener(event, listener)

    /** Before a reconnect: the current connection is closed. */
    suspend fun prepare() = disconnect()

    /** After setPeerId: connects again under the new peer id. */
    suspend fun rejoin() = connect()
}
