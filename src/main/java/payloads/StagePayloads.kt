package payloads

import kotlinx.serialization.Serializable

/** websocket/request-to-join-stage-peer-added: a peer (named by its user id) asked to join the stage. */
@Serializable
data class WebSocketWebinarRequestToJoinPeerAdded(val peerId: String) : InboundPayload

/** A stage event about a peer (named by its user id): added, withdrawn, rejected, removed, presenting. */
@Serializable
data class WebSocketWebinarStagePeer(val peerId: String) : InboundPayload
