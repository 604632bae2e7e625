package model

/** A message that the community chat server accepted and delivered to the channel. */
data class MessagePayload(
    val uuid: String? = null,
    val channelUuid: String? = null,
    val rootMessageUuid: String? = null,
    val message: String? = null,
    val senderUuid: String? = null,
)
