/*
 * connect opens the websocket and suspends until OkHttp reports the open or a failure. Once
 * connected, send writes one-way frames. requestResponse stores a deferred under the request id
 * before writing, and the frame callback completes it when a message with that id comes back. When
 * the socket closes or fails after opening, every request still waiting is failed. The
 * per-connection closed deferred lets disconnect wait for the close handshake. release is the
 * final call, because it shuts down the OkHttp client this instance uses.
 */
package app.transport

import config.ServerSettings
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import socketlog.ClientLogger
import socketproto.SocketMessage
import java.util.concurrent.ConcurrentHashMap

/**
 * The socket service's binary websocket, over OkHttp. Every frame is one SocketMessage; a request
 * carries its id and the reply carries the same id. Messages that answer no request go to the
 * listener's onMessage.
 */
class SocketClient(private val url: String, private val logger: ClientLogger, private val config: ClientConfig) {
    private val http = OkHttpClient.Builder()
        .apply { if (!config.enableCompression) minWebSocketMessageToCompress(Long.MAX_VALUE) }
        .build()
    /**
     * This maps request ids to waiting callers. An entry leaves on its reply, its timeout, a
     * failed write or the socket ending. OkHttp calls back on its own threads, so the map must be
     * concurrent.
     */
    private val pending = ConcurrentHashMap<String, CompletableDeferred<ClientResult>>()
    @Volatile private var webSocket: WebSocket? = null
    @Volatile private var closed: CompletableDeferred<Unit>? = null

    suspend fun connect(listener: SocketClientListener): ClientResult {
        val opened = CompletableDeferred<ClientResult>()
        // Each connect makes a fresh deferred, and disconnect waits on the latest one.
        val closing = CompletableDeferred<Unit>().also { closed = it }
        listener.onStateChange(this, SocketState.Connecting)
        val request = Request.Builder().url(ServerSettings.resolve(url)).build()
        webSocket = http.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                logger.logInfo("SocketClient::open")
                listener.onOpen(this@SocketClient)
                listener.onStateChange(this@SocketClient, SocketState.Connected)
                // This resumes connect with Success(null).
                opened.complete(ClientResult.Success(null))
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                val message = try {
                    MessageCodec.decode(bytes.toByteArray())
                } catch (e: Exception) {
                    logger.logWarning("SocketClient::undecodable frame ${e.message}")
                    return
                }
                // remove is atomic, so a reply and a timeout can never both take the same entry.
                val waiting = message.id?.let { pending.remove(it) }
                when {
                    // A rejection of a one-way send answers nothing that waits.
                    waiting == null && message.error != null -> logger.logWarning("SocketClient::rejected ${message.event} ${message.error}")
                    waiting == null -> listener.onMessage(this@SocketClient, message)
                    // Every rejection of a waiting request is given status 400 here, whatever the
                    // server sent.
                    message.error != null ->
                        waiting.complete(ClientResult.Failure(StatusError.TransportRejectedError(400, message.error)))
                    else -> waiting.complete(ClientResult.Success(message))
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Answering the peer's close with the same code completes the handshake, and
                // onClosed follows.
                webSocket.close(code, reason)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                logger.logInfo("SocketClient::closed $code $reason")
                // Waiting requests are failed before the listener hears of the close.
                ended(code, IllegalStateException("socket closed: $code $reason"))
                listener.onClose(this@SocketClient, code, reason)
                listener.onStateChange(this@SocketClient, SocketState.Disconnected(code))
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                val error = t as? Exception ?: Exception(t)
                logger.logError("SocketClient::failure ${t.message}")
                listener.onError(this@SocketClient, error)
                // complete returns true only the first time. A failure before onOpen therefore
                // makes connect return this failure and reports ConnectFailed. A failure after the
                // open counts as a dropped connection, with code 1006.
                if (opened.complete(ClientResult.Failure(StatusError.TransportRequestError(0, t.message, error)))) {
                    closing.complete(Unit)
                    listener.onStateChange(this@SocketClient, SocketState.ConnectFailed)
                } else {
                    ended(ABNORMAL_CLOSE, error)
                    listener.onStateChange(this@SocketClient, SocketState.Disconnected(ABNORMAL_CLOSE))
                }
            }

            private fun ended(code: Int, cause: Exception) {
                closing.complete(Unit)
                // The keys are copied so that entries can be removed while iterating. remove()?.
                // skips any entry that a reply or a timeout has already taken.
                pending.keys.toList().forEach { id ->
                    pending.remove(id)?.complete(ClientResult.Failure(StatusError.TransportRequestError(code, cause.message, cause)))
                }
            }
        })
        // This suspends until onOpen or onFailure completes opened.
        return opened.await()
    }

    /** Sends a request and waits for the reply that carries its id; no reply in time is a RetryableError. */
    suspend fun requestResponse(kind: Int, id: String, data: ByteArray?): ClientResult {
        val reply = CompletableDeferred<ClientResult>()
        // The entry is registered before writing, so even an immediate reply finds its caller.
        pending[id] = reply
        val sent = write(SocketMessage(kind, id, data?.toByteString()))
        if (sent is ClientResult.Failure) {
            // A failed write removes the entry so that nothing waits on a frame that was never
            // sent.
            pending.remove(id)
            return sent
        }
        // After 10 s the entry is dropped. A reply that arrives later finds no caller and goes to
        // the listener's onMessage.
        return withTimeoutOrNull(REQUEST_TIMEOUT_MILLIS) { reply.await() } ?: run {
            pending.remove(id)
            ClientResult.Failure(StatusError.RetryableError(408, "no reply to event $kind", REQUEST_TIMEOUT_MILLIS))
        }
    }

    /**
     * No entry is registered, so a reply carrying this id goes to onMessage, and an error reply is
     * only logged.
     */
    suspend fun send(kind: Int, id: String, data: ByteArray?): ClientResult =
        write(SocketMessage(kind, id, data?.toByteString()))

    private fun write(message: SocketMessage): ClientResult {
        val socket = webSocket
        // OkHttp's send returns false when it will not queue the frame, for example once closing
        // has begun.
        return if (socket != null && socket.send(MessageCodec.encode(message).toByteString())) {
            ClientResult.Success(null)
        } else {
            ClientResult.Failure(StatusError.TransportRequestError(0, "socket not open", IllegalStateException("socket not open")))
        }
    }

    /** Closes normally (code 1000) and waits, briefly, for the close to complete. */
    suspend fun disconnect() {
        // Does nothing if the socket was never opened or is already disconnected.
        val socket = webSocket ?: return
        socket.close(NORMAL_CLOSE, "client disconnect")
        // Waits up to 2 s for onClosed or onFailure, and otherwise drops the connection at once.
        withTimeoutOrNull(CLOSE_TIMEOUT_MILLIS) { closed?.await() } ?: socket.cancel()
        webSocket = null
    }

    fun release() {
        webSocket?.cancel()
        webSocket = null
        // Shutting down the client's executor means this instance cannot open a new connection
        // afterwards.
        http.dispatcher.executorService.shutdown()
        http.connectionPool.evictAll()
    }

    private companion object {
        const val NORMAL_CLOSE = 1000
        /**
         * Under RFC 6455, 1006 is never sent on the wire. It is used here only to report a
         * connection lost after opening.
         */
        const val ABNORMAL_CLOSE = 1006
        /**
         * The time requestResponse waits for a reply before failing with a retryable 408.
         */
        const val REQUEST_TIMEOUT_MILLIS = 10_000L
        const val CLOSE_TIMEOUT_MILLIS = 2_000L
    }
}
