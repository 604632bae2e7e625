package model

/** The link previews worked out for a sent message. */
data class LinksPreviewPayload(
    val messageUuid: String? = null,
    val channelUuid: String? = null,
    val links: List<LinkPreview>? = null,
)
