package socket.inbound.payload

import kotlinx.serialization.Serializable
import payloads.InboundPayload

/** A poll as the room node sends it. */
@Serializable
data class PollModel(
    val id: String,
    val question: String,
    val anonymous: Boolean = false,
    val hideVotes: Boolean = false,
    val createdBy: String = "",
    val options: List<PollOptionModel> = emptyList(),
)

/** One option of a poll, with the votes it got and their count. */
@Serializable
data class PollOptionModel(val text: String, val votes: List<PollVoteModel> = emptyList(), val count: Int = 0)

/** A vote: the voter's id and name. */
@Serializable
data class PollVoteModel(val id: String, val name: String = "")

/** websocket/update-poll: a poll that was created or voted on. */
@Serializable
data class PollPayloadModel(val poll: PollModel) : InboundPayload

/** websocket/get-polls: the room's polls by id. */
@Serializable
data class PollsMapModel(val polls: Map<String, PollModel> = emptyMap()) : InboundPayload
