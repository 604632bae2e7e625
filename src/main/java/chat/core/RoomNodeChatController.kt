package chat.core

import app.files.UtilsProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import meeting.signaling.RoomMethod
import meeting.signaling.WebSocketEvent
import messages.ChatMessage
import socket.SocketChatMessage
import socket.SocketChatMessages
import socket.SocketClient

/**
 * The meeting chat over the room node: messages go out with SEND_CHAT_MESSAGE ({type, text,
 * senderName, peerIds}; type 0 text, 1 image link, 2 file as JSON name/size/link, no peer ids for
 * everyone) and come back as the stored message, the history comes with GET_CHAT_MESSAGES, and the
 * others' messages arrive as websocket/new-chat-message. [displayName] is the sender name that
 * goes with each message.
 */
class RoomNodeChatController(
    platformUtilsProvider: UtilsProvider,
    canSendTextToAll: Boolean,
    canSendFilesToAll: Boolean,
    canSendTextToPeers: Boolean,
    canSendFilesToPeers: Boolean,
    chatFileUploader: ChatFileUploader,
    scope: CoroutineScope,
    private val socket: SocketClient,
    private val displayName: () -> String,
) : BaseChatController(
    platformUtilsProvider,
    canSendTextToAll,
    canSendFilesToAll,
    canSendTextToPeers,
    canSendFilesToPeers,
    chatFileUploader,
    scope,
) {
    private val mapper = MessageMapper(platformUtilsProvider.getPlatformUtils())

    init {
        socket.addMessageEventListener(WebSocketEvent.WEB_SOCKET_ON_CHAT_MESSAGE) { event ->
            addMessage(mapper.toChatMessage(event.payload as SocketChatMessage))
        }
    }

    override suspend fun fetchMessages(): List<ChatMessage> =
        socket.sendMessageParsed<SocketChatMessages>(RoomMethod.GET_CHAT_MESSAGES, null).messages.map(mapper::toChatMessage)

    override suspend fun sendTextMessageInternal(message: String, peers: List<String>) = send(TEXT, message, peers)

    override suspend fun sendUploadedFile(url: String, fileName: String, size: Long, peers: List<String>) {
        val file = buildJsonObject {
            put("name", fileName)
            put("size", size)
            put("link", url)
        }
        send(FILE, file.toString(), peers)
    }

    override suspend fun sendUploadedImage(url: String, peers: List<String>) = send(IMAGE, url, peers)

    private suspend fun send(type: Int, text: String, peers: List<String>) {
        val request = buildJsonObject {
            put("type", type)
            put("text", text)
            put("senderName", displayName())
            putJsonArray("peerIds") { peers.forEach { add(it) } }
        }
        val stored = socket.sendMessageParsed<SocketChatMessage>(RoomMethod.SEND_CHAT_MESSAGE, request)
        addMessage(mapper.toChatMessage(stored))
    }

    private companion object {
        const val TEXT = 0
        const val IMAGE = 1
        const val FILE = 2
    }
}
