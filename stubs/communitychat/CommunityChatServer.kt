// Stand-in for the community chat server, which cannot be had here: a socket.io server on
// 127.0.0.1 that keeps the messages and reactions it is sent and broadcasts each one to the sockets
// that joined the same community. The socket.io and engine.io protocols are the served io.socket
// server libraries'; Java-WebSocket carries their websocket. A handshake without a bearer token is
// refused. Start: CommunityChatServer().start(), then point the app at `url` (setting
// community.chat.url).
package communitychat

import events.SocketEvent
import io.socket.engineio.server.EngineIoServer
import io.socket.engineio.server.EngineIoWebSocket
import io.socket.engineio.server.utils.ParseQS
import io.socket.socketio.server.SocketIoServer
import io.socket.socketio.server.SocketIoSocket
import org.java_websocket.WebSocket
import org.java_websocket.drafts.Draft
import org.java_websocket.exceptions.InvalidDataException
import org.java_websocket.framing.CloseFrame
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.handshake.ServerHandshakeBuilder
import org.java_websocket.server.WebSocketServer
import org.json.JSONObject
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class CommunityChatServer(port: Int = 0) {
    private val engine = EngineIoServer()
    private val namespace = SocketIoServer(engine).namespace("/")
    private val messages = ConcurrentHashMap<String, JSONObject>()
    private val reactions = ConcurrentHashMap<String, JSONObject>()
    private val started = CountDownLatch(1)

    private val server = object : WebSocketServer(InetSocketAddress("127.0.0.1", port)) {
        override fun onWebsocketHandshakeReceivedAsServer(
            conn: WebSocket, draft: Draft, request: ClientHandshake,
        ): ServerHandshakeBuilder {
            if (userOf(query(request)) == null) {
                throw InvalidDataException(CloseFrame.POLICY_VALIDATION, "no bearer token")
            }
            return super.onWebsocketHandshakeReceivedAsServer(conn, draft, request)
        }

        override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
            val bridge = Bridge(conn, query(handshake), handshake.iterateHttpFields().asSequence()
                .associateWith { listOf(handshake.getFieldValue(it)) })
            conn.setAttachment(bridge)
            engine.handleWebSocket(bridge)
        }

        override fun onMessage(conn: WebSocket, message: String) {
            conn.getAttachment<Bridge>()?.emit("message", message)
        }

        override fun onMessage(conn: WebSocket, message: ByteBuffer) {
            val bytes = ByteArray(message.remaining()).also { message.get(it) }
            conn.getAttachment<Bridge>()?.emit("message", bytes)
        }

        override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) {
            conn.getAttachment<Bridge>()?.emit("close")
        }

        override fun onError(conn: WebSocket?, ex: Exception) {
            conn?.getAttachment<Bridge>()?.emit("error", "write error", ex.message)
        }

        override fun onStart() = started.countDown()
    }

    /** The engine.io server's view of one websocket connection. */
    private class Bridge(
        private val conn: WebSocket,
        private val query: Map<String, String>,
        private val headers: Map<String, List<String>>,
    ) : EngineIoWebSocket() {
        override fun getQuery() = query
        override fun getConnectionHeaders() = headers
        override fun write(message: String) = conn.send(message)
        override fun write(message: ByteArray) = conn.send(message)
        override fun close() = conn.close()
    }

    val url: String get() = "ws://127.0.0.1:${server.port}"

    init {
        namespace.on("connection") { args -> serve(args[0] as SocketIoSocket) }
    }

    fun start(): CommunityChatServer {
        server.isReuseAddr = true
        server.start()
        check(started.await(10, TimeUnit.SECONDS)) { "community chat stand-in did not start" }
        return this
    }

    fun stop() {
        server.stop(1000)
        engine.shutdown()
    }

    private fun serve(socket: SocketIoSocket) {
        val user = userOf(socket.initialQuery)!!
        socket.on(SocketEvent.JOIN_CHANNEL.value) { args ->
            val community = args[0].toString()
            socket.joinRoom(community)
            socket.send(SocketEvent.EVENT_STATUS.value, community, SocketEvent.JOIN_CHANNEL.value, JSONObject().put("joined", true))
        }
        socket.on(SocketEvent.SEND_MESSAGE.value) { args ->
            val fields = args[1] as JSONObject
            val message = JSONObject(fields.toString()).put("uuid", UUID.randomUUID().toString()).put("senderUuid", user)
            messages[message.getString("uuid")] = message
            broadcast(args[0].toString(), SocketEvent.MESSAGE_SENT, message)
        }
        socket.on(SocketEvent.SEND_REACTION.value) { args ->
            val fields = args[1] as JSONObject
            if (!messages.containsKey(fields.optString("messageUuid"))) {
                refuse(socket, args[0].toString(), SocketEvent.SEND_REACTION, "unknown message")
                return@on
            }
            val reaction = JSONObject(fields.toString()).put("reactionUuid", UUID.randomUUID().toString()).put("userUuid", user)
            reactions[reaction.getString("reactionUuid")] = reaction
            broadcast(args[0].toString(), SocketEvent.REACTION_SENT, reaction)
        }
        socket.on(SocketEvent.DELETE_REACTION.value) { args ->
            val reactionUuid = (args[1] as JSONObject).optString("reactionUuid")
            val reaction = reactions[reactionUuid]
            if (reaction == null || reaction.getString("userUuid") != user) {
                refuse(socket, args[0].toString(), SocketEvent.DELETE_REACTION, "unknown reaction")
                return@on
            }
            reactions.remove(reactionUuid)
            broadcast(args[0].toString(), SocketEvent.REACTION_DELETED, reaction)
        }
    }

    private fun broadcast(community: String, event: SocketEvent, payload: JSONObject) {
        namespace.broadcast(community, event.value, community, payload.optString("channelUuid"), payload)
    }

    private fun refuse(socket: SocketIoSocket, community: String, event: SocketEvent, reason: String) {
        socket.send(SocketEvent.EVENT_STATUS.value, community, event.value, JSONObject().put("error", reason))
    }

    private companion object {
        fun query(handshake: ClientHandshake): Map<String, String> =
            ParseQS.decode(handshake.resourceDescriptor.substringAfter('?', ""))

        /** The user is the bearer token's value; a missing or empty token names no one. */
        fun userOf(query: Map<String, String>): String? =
            query["token"]?.removePrefix("Bearer ")?.takeIf { it.isNotBlank() && it != "null" }
    }
}
