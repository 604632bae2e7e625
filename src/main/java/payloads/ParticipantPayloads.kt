package payloads

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** A peer's stage status as the room node sends it. */
@Serializable
enum class ParticipantInfoStatus {
    @SerialName("onStage")
    ON_STAGE,

    @SerialName("requestedToJoinStage")
    REQUESTED_TO_JOIN_STAGE,

    @SerialName("acceptedToJoinStage")
    ACCEPTED_TO_JOIN_STAGE,

    @SerialName("offStage")
    OFF_STAGE,
}

/** A peer that joined the room (websocket/peer-joined), as it announced itself. */
@Serializable
data class PeerUserEvent(
    val id: String,
    val userId: String = "",
    val name: String = "",
    val picture: String? = null,
    val customParticipantId: String? = null,
    val audioEnabled: Boolean = false,
    val videoEnabled: Boolean = false,
    val stageStatus: ParticipantInfoStatus? = null,
) : InboundPayload {
    companion object
}

/** A peer that left the room (websocket/peer-closed). */
@Serializable
data class PeerLeftEvent(@SerialName("id") val peerId: String) : InboundPayload

/** A peer whose microphone was muted or unmuted. */
@Serializable
data class PeerMuteModel(val peerId: String) : InboundPayload

/** The pinned peer; null when the pin is cleared. */
@Serializable
data class PeerPinnedModel(val peerId: String? = null) : InboundPayload

/** The peer that speaks now. */
@Serializable
data class ActiveSpeakerModel(val peerId: String) : InboundPayload

/** The peers the server selected for the first page, then the others in order. */
@Serializable
data class SelectedPeersEvent(val peers: List<String>, val others: List<String>? = null) : InboundPayload

/** A consumer that was paused or closed. */
@Serializable
data class ConsumerClosedModel(val id: String) : InboundPayload

/** A producer of self that the server closed. */
@Serializable
data class ProducerClosedModel(val producerId: String) : InboundPayload

/** A message for the room: {"type": ..., "payload": {...}}. */
@Serializable
data class RoomMessageModel(val message: JsonElement) : InboundPayload

/** The peer ids on the requested page of the grid. */
@Serializable
data class GetPageResponse(val peers: List<String>) : InboundPayload

/** A peer whose video consumer was resumed. */
@Serializable
data class ConsumerUnmutedModel(val peerId: String) : InboundPayload
