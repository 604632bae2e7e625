// Stand-in for the meeting servers (the room node and the socket service), which cannot be had:
// one in-memory server on 127.0.0.1 that keeps rooms and peers, answers each request from that
// state and broadcasts to the other peers. The room node's socket.io side is served by the
// io.socket socket.io/engine.io server packages and the websockets by Java-WebSocket.
package standin

import io.socket.engineio.server.EngineIoServer
import io.socket.engineio.server.EngineIoServerOptions
import io.socket.engineio.server.EngineIoWebSocket
import io.socket.socketio.server.SocketIoServer
import io.socket.socketio.server.SocketIoSocket
import meeting.signaling.RoomMethod
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import org.json.JSONObject
import payloads.OutboundEvent
import socketproto.SocketMessage
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Starts on 127.0.0.1 at the port of the setting `meeting.server.port` (0, the default, takes a
 * free port) and points the setting `meeting.server` (config.ServerSettings) at itself. Socket
 * service clients connect at /ws?roomID=..&peerID=.., room node clients through socket.io with the
 * query roomURL and peerId. Request handlers are registered in one place, Handlers.kt.
 */
class MeetingServer(port: Int = Integer.getInteger(PORT, 0)) {
    val rooms = ConcurrentHashMap<String, Room>()
    private val socketHandlers = ConcurrentHashMap<Int, (Peer, SocketMessage) -> Reply>()
    private val roomHandlers = ConcurrentHashMap<String, (Peer, Any?) -> Reply>()
    private val engineIo = EngineIoServer(EngineIoServerOptions.newFromDefault().setPingInterval(2_000).setPingTimeout(2_000))
    private val socketIo = SocketIoServer(engineIo)
    private val started = CountDownLatch(1)
    private val server = object : WebSocketServer(InetSocketAddress("127.0.0.1", port)) {
        override fun onStart() = started.countDown()

        override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
            val uri = URI(handshake.resourceDescriptor)
            val query = uri.rawQuery.orEmpty().split('&').filter { it.contains('=') }.associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
            }
            if (uri.path.startsWith("/socket.io")) {
                val bridge = EngineBridge(conn, query)
                conn.setAttachment(bridge)
                engineIo.handleWebSocket(bridge)
            } else {
                val room = room(query["roomID"].orEmpty())
                val peer = room.peers.getOrPut(query["peerID"].orEmpty()) { Peer(query["peerID"].orEmpty(), room) }
                peer.socket = conn
                conn.setAttachment(peer)
            }
        }

        override fun onMessage(conn: WebSocket, message: String) {
            conn.getAttachment<Any>().let { if (it is EngineBridge) it.emit("message", message) }
        }

        override fun onMessage(conn: WebSocket, message: ByteBuffer) {
            val bytes = ByteArray(message.remaining()).also { message.get(it) }
            when (val owner = conn.getAttachment<Any>()) {
                is EngineBridge -> owner.emit("message", bytes)
                is Peer -> onSocketMessage(owner, SocketMessage.adapter.decode(bytes))
            }
        }

        override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) {
            when (val owner = conn.getAttachment<Any>()) {
                is EngineBridge -> owner.emit("close")
                is Peer -> if (owner.socket === conn) {
                    owner.socket = null
                    leave(owner)
                }
            }
        }

        override fun onError(conn: WebSocket?, ex: Exception) {
            (conn?.getAttachment<Any>() as? EngineBridge)?.emit("error", "socket error", ex.message)
        }
    }

    init {
        server.isReuseAddr = true
        socketIo.namespace("/").on("connection") { args -> onRoomNodeConnection(args[0] as SocketIoSocket) }
        registerHandlers()
    }

    val port: Int get() = server.port

    val url: String get() = "ws://127.0.0.1:$port"

    fun start(): MeetingServer {
        server.start()
        check(started.await(10, TimeUnit.SECONDS)) { "meeting stand-in did not start" }
        System.setProperty(config.ServerSettings.SERVER, url)
        return this
    }

    fun stop() {
        server.stop(1_000)
        engineIo.shutdown()
        System.clearProperty(config.ServerSettings.SERVER)
    }

    fun room(id: String): Room = rooms.getOrPut(id) { Room(id) }

    /** Registers the socket service's request handler for an event id (socketservice.SocketEvent). */
    fun onSocketRequest(event: Int, handler: (Peer, SocketMessage) -> Reply) {
        socketHandlers[event] = handler
    }

    /** The socket service's handler registered for an event id, for a feature that adds to what it does. */
    fun socketHandler(event: Int): ((Peer, SocketMessage) -> Reply)? = socketHandlers[event]

    /** Registers the room node's request handler for a method; the handler gets the request's payload. */
    fun onRoomRequest(method: RoomMethod, handler: (Peer, Any?) -> Reply) {
        roomHandlers[method.methodName] = handler
    }

    /** Ends a peer's connections from the server's side, as a network drop does: clients may reconnect. */
    fun drop(peerId: String) {
        server.connections.forEach { conn ->
            when (val owner = conn.getAttachment<Any>()) {
                is Peer -> if (owner.id == peerId) conn.close(DROPPED, "dropped")
                is EngineBridge -> if (owner.params["peerId"] == peerId) conn.close(DROPPED, "dropped")
            }
        }
    }

    private fun onSocketMessage(peer: Peer, message: SocketMessage) {
        val handler = socketHandlers[message.event]
        val reply = handler?.invoke(peer, message) ?: Reply.Rejected("unknown event ${message.event}")
        val answer = when (reply) {
            is Reply.Answer -> SocketMessage(message.event, message.id, (reply.value as ByteArray).toByteString())
            is Reply.Rejected -> SocketMessage(message.event, message.id, error = reply.reason)
            Reply.None -> return
        }
        peer.socket?.send(SocketMessage.adapter.encode(answer))
    }

    private fun onRoomNodeConnection(socket: SocketIoSocket) {
        val query = socket.initialQuery
        val room = room(query["roomURL"].orEmpty())
        val peer = room.peers.getOrPut(query["peerId"].orEmpty()) { Peer(query["peerId"].orEmpty(), room) }
        peer.roomNode = socket
        socket.on(OutboundEvent.SEND_MESSAGE.eventName) { args ->
            val ack = args.lastOrNull() as? SocketIoSocket.ReceivedByLocalAcknowledgementCallback
            val request = JSONObject(args[0] as String)
            val handler = roomHandlers[request.optString("type")]
            when (val reply = handler?.invoke(peer, request.opt("payload")) ?: Reply.Rejected("unknown method")) {
                is Reply.Answer -> ack?.sendAcknowledgement(reply.value.toString())
                // A rejected request is acknowledged without a value.
                is Reply.Rejected -> ack?.sendAcknowledgement()
                Reply.None -> {}
            }
        }
        socket.on("disconnect") {
            if (peer.roomNode === socket) {
                peer.roomNode = null
                leave(peer)
            }
        }
    }

    /** A peer leaves its room once neither of its connections is open; its media leaves with it. */
    private fun leave(peer: Peer) {
        if (peer.socket == null && peer.roomNode == null && peer.room.peers.remove(peer.id, peer)) {
            peer.leaveMedia()
            peer.room.others(peer).forEach { other ->
                other.sendPeerLeft(peer.id)
                other.sendRoomNode(roomMessage("websocket/peer-closed", JSONObject().put("id", peer.id)))
            }
        }
    }

    class Room(val id: String) {
        val peers = ConcurrentHashMap<String, Peer>()

        fun others(peer: Peer): List<Peer> = peers.values.filter { it !== peer && it.joined }
    }

    class Peer(val id: String, val room: Room) {
        @Volatile var joined = false
        /** The user id the peer joined the room node with; its peer id until then. */
        @Volatile var userId: String = id
        @Volatile var info: ByteString = ByteString.EMPTY
        @Volatile var socket: WebSocket? = null
        @Volatile var roomNode: SocketIoSocket? = null

        /** A socket service message that answers no request. */
        fun sendSocket(event: Int, payload: ByteArray) {
            socket?.takeIf { it.isOpen }?.send(SocketMessage.adapter.encode(SocketMessage(event, null, payload.toByteString())))
        }

        /** A room node server message ({"type": event path, "payload": ...}). */
        fun sendRoomNode(message: JSONObject) {
            roomNode?.send(SERVER_MESSAGE, message.toString())
        }
    }

    /**
     * A handler's answer: a value to send back (bytes for the socket service, JSON for the room
     * node), a rejection, or None for a one-way message.
     */
    sealed class Reply {
        class Answer(val value: Any) : Reply()

        class Rejected(val reason: String) : Reply()

        object None : Reply()
    }

    /** engine.io's view of one websocket. */
    private class EngineBridge(private val conn: WebSocket, val params: Map<String, String>) : EngineIoWebSocket() {
        override fun getQuery(): Map<String, String> = params

        override fun getConnectionHeaders(): Map<String, List<String>> = emptyMap()

        override fun write(message: String) = conn.send(message)

        override fun write(message: ByteArray) = conn.send(message)

        override fun close() = conn.close()
    }

    companion object {
        const val PORT = "meeting.server.port"
        const val SERVER_MESSAGE = "event://server-simple-message"
        const val DROPPED = 4000

        fun roomMessage(eventPath: String, payload: Any?): JSONObject = JSONObject().put("type", eventPath).put("payload", payload ?: JSONObject.NULL)
    }
}

/** Runs the stand-in on its own until the process ends; it prints its address. */
fun main() {
    val server = MeetingServer().start()
    println("meeting stand-in listening at ${server.url}")
    Thread.currentThread().join()
}
