package model

/** A file attached to an outgoing community chat message. */
data class FileAttachment(
    val bucketKey: String,
    val type: String,
    val title: String,
    val size: Long,
    val thumbnail: String? = null,
    val duration: Long? = null,
)
