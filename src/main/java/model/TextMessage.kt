package model

/** A text row: [text] is shown when [type] is [MessageType.TEXT]. */
interface TextMessage : ChatMessage {
    val text: String
    val type: MessageType
}
