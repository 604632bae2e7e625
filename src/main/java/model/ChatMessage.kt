package model

/**
 * A meeting chat message as a row of the chat list shows it. The chat core's messages
 * ([messages.ChatMessage] and its kinds) implement these types, so the list takes them as they are.
 */
interface ChatMessage {
    val senderName: String
    val time: String
}
