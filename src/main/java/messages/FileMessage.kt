/*
 * Holds a shared file and its sender in the chat core, and gives the file row its fields.
 */
package messages

data class FileMessage(
    override val senderName: String,
    val senderUserId: String,
    override val time: String,
    val messageId: String,
    val avatar: String?,
    val isSelf: Boolean,
    val fileUrl: String,
    val fileName: String,
    val fileSize: Long,
) : ChatMessage, model.FileMessage {
    /**
     * name, link and size return fileName, fileUrl and fileSize unchanged, so the row shows
     * exactly what the message carries.
     */
    override val name: String
        get() = fileName
    override val link: String
        get() = fileUrl
    override val size: Long
        get() = fileSize
}
