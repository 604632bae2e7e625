/*
 * Converts incoming socket chat messages into text, image or file ChatMessage objects, choosing
 * the kind by the numeric type field. All three builders go through formatTime, which turns the
 * seconds timestamp into a formatted string and turns any formatter exception into null. The
 * builders then raise that null as an IllegalStateException through error(). Every mapped message
 * is marked as not from self and has no avatar.
 */
package chat.core

import app.files.PlatformUtils
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import messages.ChatMessage
import messages.FileMessage
import messages.ImageMessage
import messages.TextMessage
import socket.SocketChatMessage

class MessageMapper(private val timeFormatter: PlatformUtils) {
    /**
     * Multiplies by 1000 because timestamps are in seconds, so 5 becomes 5000; any exception from
     * the formatter is caught and returned as null.
     */
    private fun formatTime(time: Long): String? {
        return try {
            timeFormatter.formatTime(time * 1000)
        } catch (ignored: Exception) {
            null
        }
    }

    fun toChatMessage(socketChatMessage: SocketChatMessage): ChatMessage {
        // 0, 1 and 2 map to text, image and file; any other value throws
        // UnsupportedOperationException.
        return when (socketChatMessage.type) {
            0 -> makeTextMessage(socketChatMessage)
            1 -> makeImageMessage(socketChatMessage)
            2 -> makeFileMessage(socketChatMessage)
            else -> throw UnsupportedOperationException("Message type ${socketChatMessage.type} not supported")
        }
    }

    private fun makeTextMessage(socketChatMessage: SocketChatMessage) =
        TextMessage(
            text = socketChatMessage.text,
            senderName = socketChatMessage.senderName,
            senderUserId = socketChatMessage.senderId,
            time = formatTime(socketChatMessage.timestamp) ?: error("Message time is null"),
            messageId = socketChatMessage.id,
            isSelf = false,
            avatar = null,
        )

    private fun makeImageMessage(socketChatMessage: SocketChatMessage) =
        ImageMessage(
            imageLink = socketChatMessage.text,
            senderName = socketChatMessage.senderName,
            senderUserId = socketChatMessage.senderId,
            time = formatTime(socketChatMessage.timestamp) ?: error("Message time is null"),
            messageId = socketChatMessage.id,
            isSelf = false,
            avatar = null,
        )

    private fun makeFileMessage(socketChatMessage: SocketChatMessage): ChatMessage {
        // For file messages, text is a JSON object with name, size and link keys; a missing key
        // throws NoSuchElementException from getValue, and a non-numeric size fails in long.
        val text = Json.parseToJsonElement(socketChatMessage.text).jsonObject
        val fileName = text.getValue("name").jsonPrimitive.content
        val size = text.getValue("size").jsonPrimitive.long
        val url = text.getValue("link").jsonPrimitive.content
        return FileMessage(
            senderName = socketChatMessage.senderName,
            senderUserId = socketChatMessage.senderId,
            time = formatTime(socketChatMessage.timestamp) ?: error("Message time is null"),
            messageId = socketChatMessage.id,
            avatar = null,
            isSelf = false,
            fileUrl = url,
            fileName = fileName,
            fileSize = size,
        )
    }
}
