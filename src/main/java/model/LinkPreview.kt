package model

/** The preview of a link in a message. */
data class LinkPreview(
    val url: String? = null,
    val title: String? = null,
    val description: String? = null,
    val image: String? = null,
)
