package app.state

import webrtc.TrackKind

/** Asks for a consumer of a peer's producer. */
class ConsumerRequest(
    val consumerId: String?,
    val producerId: String,
    val peerId: String,
    val kind: TrackKind,
    val paused: Boolean,
    val appData: Map<String, Any>,
)

/** A producer of a peer, as the room announced it. */
class ConsumerInfo(val producerId: String, val kind: String, var paused: Boolean, val screenShare: Boolean, val peerId: String)
