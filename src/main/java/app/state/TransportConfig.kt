package app.state

import webrtc.events.MediaKind
import webrtc.events.MediaProducer
import webrtc.events.MediaTrack

/**
 * Both fields are optional and default to null, so either may be absent. The rest describe the
 * consumer that the server created, and trackId names the track it will send.
 */
internal class TransportConfig(
    val track: MediaTrack?=null,
    val producer: MediaProducer?=null,
    val consumerId: String,
    val producerId: String,
    val producingPeerId: String,
    val kind: MediaKind,
    val paused: Boolean,
    val appData: Map<String, Any>,
    val trackId: String,
)
