package socket

import config.ServerSettings
import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Socket
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import socketlog.SocketLogging
import kotlin.coroutines.resume

/**
 * The room node's socket.io socket (io.socket:socket.io-client). Requests are emitted with an ack;
 * an ack without a value gives null, no ack in time gives "NO ACK".
 */
class RoomNodeSocket(url: String, options: SocketOptions) {
    private val socket: Socket = IO.socket(ServerSettings.resolve(url), options.toIoOptions())
    private val client = Client()

    fun client(): Client = client

    suspend fun emitWithAck(event: String, message: String): String? {
        val args = withTimeoutOrNull(ACK_TIMEOUT_MILLIS) {
            suspendCancellableCoroutine<Array<out Any?>> { continuation ->
                socket.emit(event, arrayOf<Any>(message), Ack { args -> if (continuation.isActive) continuation.resume(args) })
            }
        }
        if (args == null) SocketLogging.logger?.warn("socket.io: no ack for $event")
        return if (args == null) NO_ACK else args.firstOrNull()?.toString()
    }

    fun emit(event: String, message: String) {
        socket.emit(event, message)
    }

    fun isConnected(): Boolean = socket.connected()

    fun connect() {
        SocketLogging.logger?.info("socket.io: connecting")
        socket.connect()
    }

    fun disconnect() {
        SocketLogging.logger?.info("socket.io: disconnecting")
        socket.disconnect()
    }

    inner class Client {
        /** handler gets the event's first argument, or null. */
        fun on(event: String, handler: (Any?) -> Unit) {
            socket.on(event) { args -> handler(args.firstOrNull()) }
        }

        /** handler gets the event's arguments and, when the server asked for one, the ack to answer with. */
        fun onWithAck(event: String, handler: (List<Any?>, ((Any) -> Unit)?) -> Unit) {
            socket.on(event) { args ->
                val ack = args.lastOrNull() as? Ack
                val values = if (ack != null) args.dropLast(1) else args.toList()
                handler(values, ack?.let { { value: Any -> it.call(value) } })
            }
        }

        fun manager(): Manager = Manager()
    }

    inner class Manager {
        fun on(event: String, handler: (Any?) -> Unit) {
            socket.io().on(event) { args -> handler(args.firstOrNull()) }
        }
    }

    private companion object {
        const val ACK_TIMEOUT_MILLIS = 10_000L
        const val NO_ACK = "NO ACK"
    }
}
