package messages

/**
 * A meeting chat message as the chat core keeps it: mapped from the room node's socket messages
 * ([chat.core.MessageMapper]), held by the chat controller and handed to its listeners. Each kind
 * is also the chat list's row type ([model.ChatMessage]).
 */
sealed interface ChatMessage : model.ChatMessage
