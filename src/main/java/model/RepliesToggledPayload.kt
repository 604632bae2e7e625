package model

/** Replies to a message were switched on or off. */
data class RepliesToggledPayload(
    val messageUuid: String? = null,
    val channelUuid: String? = null,
    val enabled: Boolean = false,
)
