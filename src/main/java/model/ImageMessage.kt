package model

/** An image row: the image at [link]. */
interface ImageMessage : ChatMessage {
    val link: String
}
