/*
 * Holds a chat text and its sender. Its type is always TEXT, so the text row shows its text.
 */
package messages

import model.MessageType

data class TextMessage(
    override val text: String,
    override val senderName: String,
    val senderUserId: String,
    override val time: String,
    val messageId: String,
    val isSelf: Boolean,
    val avatar: String?,
) : ChatMessage, model.TextMessage {
    override val type: MessageType
        get() = MessageType.TEXT
}
