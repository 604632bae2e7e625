/*
 * Holds a chat image and its sender. The image row reads imageLink through link.
 */
package messages

data class ImageMessage(
    val imageLink: String,
    override val senderName: String,
    val senderUserId: String,
    override val time: String,
    val messageId: String,
    val isSelf: Boolean,
    val avatar: String?,
) : ChatMessage, model.ImageMessage {
    override val link: String
        get() = imageLink
}
