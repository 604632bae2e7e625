package socket

import kotlinx.serialization.Serializable
import payloads.InboundPayload

/**
 * A chat message as the room node's socket delivers it. [type] is 0 for text, 1 for an image
 * (whose link is [text]) and 2 for a file (whose [text] is a JSON object with name, size and
 * link); [timestamp] is in seconds.
 */
@Serializable
data class SocketChatMessage(
    val type: Int,
    val text: String,
    val senderName: String,
    val senderId: String,
    val timestamp: Long,
    val id: String,
) : InboundPayload

/** The room's chat history (websocket/get-chat-messages), oldest first. */
@Serializable
data class SocketChatMessages(val messages: List<SocketChatMessage>) : InboundPayload
