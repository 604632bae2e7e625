/*
 * Wraps a SocketClient so callers get the SocketService operations, with every suspend call
 * switched onto a worker dispatcher. Construction builds a WebSocket URL from the base domain,
 * room, peer ID, auth token and media flag, and creates a client for it. connect() gives the
 * client a listener that passes state changes to the state listeners and incoming messages to the
 * message listeners registered for each message's event number. requestResponse and send tag each
 * outgoing message with the caller's id, or else the peer ID plus a random suffix. setPeerId swaps
 * in a client for a new peer ID, and reset clears all listeners and releases the client.
 */
package socketservice

import app.transport.ClientConfig
import app.transport.ClientResult
import app.transport.SocketState
import app.transport.SocketClient
import app.transport.SocketClientListener
import app.transport.SocketEvent
import app.transport.StatusError
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import observability.Logger
import socketlog.ClientLogger
import socketproto.SocketMessage
import kotlin.random.Random

/**
 * workContext defaults to Dispatchers.Default, and connect, requestResponse, disconnect and send
 * all run their client calls inside withContext on it.
 */
class SockratesSocketService(
    baseDomain: String,
    private var peerId: String,
    private val roomName: String,
    private val authToken: String,
    private val useMediaV2: Boolean,
    private val workContext: CoroutineDispatcher = Dispatchers.Default
) : SocketService {

    companion object {
        /**
         * Length of the random suffix added to the peer ID, so generated ids look like the peer
         * ID, a dash and 5 characters.
         */
        private const val RANDOM_STRING_LENGTH = 5
        /**
         * Digits plus lowercase letters give 36 characters.
         */
        private val ALPHABET =
            ('0'..'9').toList() + ('a'..'z').toList()
    }

    /**
     * Keyed by event number; each value is a set, so adding the same listener twice for one event
     * keeps one copy.
     */
    private val messageListeners =
        mutableMapOf<Int, MutableSet<SocketMessageListener>>()
    private val stateListeners =
        mutableSetOf<SocketStateListener>()
    /**
     * For a base domain d the host is "socket-edge." followed by d; it is fixed for the life of
     * the service, while url changes with the peer ID.
     */
    private val host = UrlBuilder.buildHost(baseDomain)

    private var url = UrlBuilder.formatUrl(host, peerId, roomName,authToken, useMediaV2)
    /**
     * Auto reconnect and compression are off; setPeerId builds its client with the same config.
     */
    private var client = SocketClient(
        url = url,
        logger = SocketLogger,
        config = ClientConfig(
            autoReconnect = false,
            enableCompression = false,
            test = true
        )
    )

    private object UrlBuilder {
        fun buildHost(baseDomain: String): String {
            return "socket-edge.$baseDomain"
        }

        fun formatUrl(host: String, peerId: String, roomName: String, authToken: String, useMediaV2: Boolean): String {
            // The media flag is written into the query as true or false.
            return "wss://$host/ws?roomID=$roomName&peerID=$peerId&authToken=$authToken&useMediaV2=${useMediaV2}"
        }

        fun appendRandomSuffix(peerId: String): String {
            // For peer ID "p1" this gives "p1-" plus 5 random characters, such as "p1-a0z3q".
            return "$peerId-${randomString(RANDOM_STRING_LENGTH)}"
        }

        private fun randomString(length: Int): String {
            return buildString {
                repeat(length) {
                    // nextInt(ALPHABET.size) returns 0 to 35, which is always a valid index.
                    append(ALPHABET[Random.nextInt(ALPHABET.size)])
                }
            }
        }
    }

    /**
     * Forwards each client log level to the matching Logger call, with warnings going to
     * Logger.warn.
     */
    private object SocketLogger : ClientLogger {
        override fun logInfo(message: String) {
            Logger.info(message)
        }

        override fun logDebug(message: String) {
            Logger.debug(message)
        }

        override fun logWarning(message: String) {
            Logger.warn(message)
        }

        override fun logError(message: String) {
            Logger.error(message)
        }
    }

    override suspend fun connect() {
        withContext(workContext) {
            val res =  client.connect(
                object : SocketClientListener {
                    override fun onOpen(client: SocketClient) {
                        super.onOpen(client)
                    }

                    override fun onStateChange(
                        client: SocketClient,
                        state: SocketState
                    ) {
                        super.onStateChange(client, state)
                        // An IllegalArgumentException thrown by a state listener is caught here
                        // and not passed back to the client; any other exception is not caught.
                        try {
                            notifyStateListeners(state)
                        } catch (e: IllegalArgumentException) {
                            // ignored
                        }
                    }

                    override fun onClose(
                        client: SocketClient,
                        code: Int,
                        reason: String
                    ) {
                        super.onClose(client, code, reason)
                    }

                    override fun onError(
                        client: SocketClient,
                        error: Exception
                    ) {
                        super.onError(client, error)
                    }

                    override fun onEvent(
                        client: SocketClient,
                        event: SocketEvent
                    ) {
                        super.onEvent(client, event)
                    }

                    override fun onMessage(
                        client: SocketClient,
                        message: SocketMessage
                    ) {
                        super.onMessage(client, message)
                        // Each incoming message is offered to the listeners registered for its
                        // event number.
                        notifyMessageListeners(message)
                    }
                }
            )

            // A connect failure is logged and thrown, so callers can tell failure from success.
            when(res) {
                is ClientResult.Failure -> {
                    Logger.error("SocketService::connect::failed ${res.error}")
                    throw SocketServiceException("SocketService connect failed: ${res.error}")
                }
                is ClientResult.Success -> Logger.info("SocketService::connect::success")
            }
        }
    }

    /**
     * Releases the current client and builds a new one for the new peer ID. Listeners are kept,
     * and the new client is not connected until connect() runs again.
     */
    override fun setPeerId(newPeerId: String) {
        client.release()
        peerId = newPeerId
        // Only the peer ID part of the URL changes; later generated ids from requestResponse and
        // send also use the new peer ID.
        url = UrlBuilder.formatUrl(host, peerId, roomName,authToken, useMediaV2)
        client = SocketClient(
            url = url,
            logger = SocketLogger,
            config = ClientConfig(
                autoReconnect = false,
                enableCompression = false,
                test = true
            )
        )
    }

    override fun addStateListener(listener: SocketStateListener) {
        // Duplicate adds are ignored because the listeners are held in a set.
        stateListeners += listener
    }

    private fun notifyStateListeners(state: SocketState) {
        stateListeners.forEach { it.onStateChanged(state) }
    }

    override suspend fun requestResponse(
        event: Int,
        data: ByteArray?,
        further: String?
    ): ByteArray? {
        return withContext(workContext) {
            // A non-null further is used as the id as is; otherwise the id is generated from
            // peerId.
            val res = client.requestResponse(
                kind = event,
                id = further ?: UrlBuilder.appendRandomSuffix(peerId),
                data = data
            )
            when(res) {
                is ClientResult.Failure -> {
                    // The failure error is cast to StatusError, so any other error type fails here
                    // with a ClassCastException.
                    val error = res.error as StatusError
                    Logger.error("SocketService::requestResponse event $event::failure $error")
                    // Only a retryable error throws; both transport errors return null, so a null
                    // result can mean a transport error or a success without a payload.
                    when (error) {
                        is StatusError.RetryableError -> {
                            throw SocketServiceException("SocketService response timeout after ${error.delayMillis}ms")
                        }

                        is StatusError.TransportRequestError -> {
                            null
                        }

                        is StatusError.TransportRejectedError -> {
                            null
                        }
                    }
                }
                is ClientResult.Success -> {
                    Logger.info("SocketService::requestResponse event $event::success")
                    // The success value is cast to SocketMessage, and a missing payload gives a
                    // null result.
                    val msg = res.value as SocketMessage
                    msg.payload?.toByteArray()
                }
            }
        }
    }

    override fun addMessageListener(event: Int, listener: SocketMessageListener) {
        // The set for an event is created when its first listener is added.
        messageListeners.getOrPut(event) { mutableSetOf() }.add(listener)
    }

    override fun removeMessageListener(event: Int, listener: SocketMessageListener) {
        // Removing from an unknown event does nothing, and removing the last listener leaves an
        // empty set under that event.
        messageListeners[event]?.remove(listener)
    }

    private fun notifyMessageListeners(message: SocketMessage) {
        // Because removal leaves empty sets behind, the map is empty only before the first
        // addMessageListener or after reset.
        if (messageListeners.isEmpty()) return

        val listeners = messageListeners[message.event]
        if(!listeners.isNullOrEmpty()) {
            // A missing message id is passed to listeners as an empty string, and a missing
            // payload as null.
            listeners.forEach { it.onMessage(message.event, message.id.orEmpty(), message.payload?.toByteArray()) }
        }
    }

    override suspend fun disconnect() {
        // The client object is kept, so connect() can be called on it again.
        withContext(workContext) { client.disconnect() }
    }

    override suspend fun send(event: Int, data: ByteArray?, further: String?) {
        withContext(workContext) {
            // The id follows the same rule as in requestResponse: further if given, else peerId
            // plus a random suffix.
            val res = client.send(
                kind = event,
                id = further ?: UrlBuilder.appendRandomSuffix(peerId),
                data = data
            )

            // A send failure is logged and thrown, so callers learn that nothing was sent.
            when(res) {
                is ClientResult.Failure -> {
                    Logger.error("SocketService::send event $event::failed ${res.error}")
                    throw SocketServiceException("SocketService send event $event failed: ${res.error}")
                }
                is ClientResult.Success -> Logger.info("SocketService::send event $event::success")
            }
        }
    }

    /**
     * Clears both listener collections, then releases the client; unlike setPeerId, it does not
     * build a new client.
     */
    fun reset() {
        messageListeners.clear()
        stateListeners.clear()
        client.release()
    }
}
