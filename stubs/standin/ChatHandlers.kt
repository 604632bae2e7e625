// Part of the stand-in meeting server (MeetingServer.kt): the room node's chat requests and the
// chat's file store. Each room keeps its messages here; a new message is stored with its sender and
// time and sent to the room (or to the peers it names). Files go to an HTTP upload endpoint that
// the stand-in starts once beside its sockets (JDK's com.sun.net.httpserver) on 127.0.0.1 at the
// port of the setting `chat.upload.port` (0, the default, takes a free port); it points the setting
// `chat.upload.server` (chat.core.ChatFileUploader) at itself. Registered in Handlers.kt.
package standin

import com.sun.net.httpserver.HttpServer
import chat.core.ChatFileUploader
import meeting.signaling.RoomMethod
import org.json.JSONArray
import org.json.JSONObject
import standin.MeetingServer.Companion.roomMessage
import standin.MeetingServer.Reply
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Collections
import java.util.UUID
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/** A stored chat message and the peers that see it (null: everyone in the room). */
private class StoredMessage(val json: JSONObject, val recipients: Set<String>?)

private val chats = Collections.synchronizedMap(WeakHashMap<MeetingServer.Room, MutableList<StoredMessage>>())

private val MeetingServer.Room.chat: MutableList<StoredMessage> get() = chats.getOrPut(this) { mutableListOf() }

internal fun MeetingServer.registerChat() {
    ChatUploads.start()
    // Payload {type, text, senderName, peerIds}; the answer is the stored message.
    onRoomRequest(RoomMethod.SEND_CHAT_MESSAGE) { peer, payload ->
        val request = payload as? JSONObject ?: return@onRoomRequest Reply.Rejected("no message")
        if (!peer.joined) return@onRoomRequest Reply.Rejected("not joined")
        val peerIds = request.optJSONArray("peerIds")?.let { ids -> (0 until ids.length()).map { ids.getString(it) } }.orEmpty()
        val message = JSONObject()
            .put("type", request.getInt("type"))
            .put("text", request.getString("text"))
            .put("senderName", request.optString("senderName"))
            .put("senderId", peer.id)
            .put("timestamp", System.currentTimeMillis() / 1000)
            .put("id", UUID.randomUUID().toString())
        val recipients = if (peerIds.isEmpty()) null else peerIds.toSet() + peer.id
        synchronized(peer.room.chat) { peer.room.chat += StoredMessage(message, recipients) }
        peer.room.others(peer).filter { recipients == null || it.id in recipients }
            .forEach { it.sendRoomNode(roomMessage("websocket/new-chat-message", message)) }
        Reply.Answer(roomMessage("websocket/new-chat-message", message))
    }
    // The messages that the asking peer sees, oldest first.
    onRoomRequest(RoomMethod.GET_CHAT_MESSAGES) { peer, _ ->
        if (!peer.joined) return@onRoomRequest Reply.Rejected("not joined")
        val seen = synchronized(peer.room.chat) { peer.room.chat.filter { it.recipients == null || peer.id in it.recipients } }
        Reply.Answer(roomMessage("websocket/get-chat-messages", JSONObject().put("messages", JSONArray(seen.map { it.json }))))
    }
}

/**
 * The chat's file store: a POST of a file's bytes to any path ending in /<chat uuid>/<file name>
 * stores it and answers {"link": ...}; a GET of that link gives the bytes back with their type.
 */
private object ChatUploads {
    private const val PORT = "chat.upload.port"
    private val files = ConcurrentHashMap<String, Pair<String, ByteArray>>()
    private val nextId = AtomicInteger()
    private var server: HttpServer? = null

    @Synchronized
    fun start() {
        if (server != null) return
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", Integer.getInteger(PORT, 0)), 0)
        val url = "http://127.0.0.1:${http.address.port}"
        http.createContext("/") { exchange ->
            exchange.use {
                val path = it.requestURI.rawPath
                when (it.requestMethod) {
                    "POST" -> {
                        val name = URLDecoder.decode(path.substringAfterLast('/'), "UTF-8")
                        val link = "/files/${nextId.incrementAndGet()}/${path.substringAfterLast('/')}"
                        files[link] = (it.requestHeaders.getFirst("Content-Type") ?: "application/octet-stream") to it.requestBody.readBytes()
                        val body = JSONObject().put("link", url + link).put("name", name).toString().toByteArray()
                        it.responseHeaders.add("Content-Type", "application/json")
                        it.sendResponseHeaders(200, body.size.toLong())
                        it.responseBody.write(body)
                    }
                    "GET" -> {
                        val (type, bytes) = files[path] ?: return@use it.sendResponseHeaders(404, -1)
                        it.responseHeaders.add("Content-Type", type)
                        it.sendResponseHeaders(200, bytes.size.toLong())
                        it.responseBody.write(bytes)
                    }
                    else -> it.sendResponseHeaders(405, -1)
                }
            }
        }
        // Started from a daemon thread, so its dispatcher is a daemon too and ends with the process.
        Thread { http.start() }.apply { isDaemon = true; start(); join() }
        server = http
        System.setProperty(ChatFileUploader.SERVER, url)
        println("chat uploads at $url")
    }
}
