package listeners

import messages.ChatMessage

/**
 * Told of the meeting chat's messages; each method does nothing unless overridden. The whole list
 * comes to [onMessagesUpdated], which hands it on to [onMessages] unless overridden.
 */
interface ChatListener {
    fun onMessageAdded(message: ChatMessage) {}

    fun onMessagesUpdated(messages: List<ChatMessage>) = onMessages(messages)

    fun onMessages(messages: List<ChatMessage>) {}
}
