package app.join

import kotlinx.serialization.Serializable
import payloads.InboundPayload
import payloads.PeerUserEvent

/** The room node's answer to joining (websocket/join-room): the peers already in, the pin, self's stage status. */
@Serializable
data class JoinRoomModel(
    val peers: List<PeerUserEvent> = emptyList(),
    val pinnedPeerId: String? = null,
    val stageStatus: String? = null,
) : InboundPayload
