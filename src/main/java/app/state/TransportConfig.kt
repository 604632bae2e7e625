package app.state

import webrtc.events.MediaProducer
import webrtc.events.MediaTrack

/**
 * Both fields are optional and default to null, so either may be absent.
 */
internal class TransportConfig(
    val track: MediaTrack?=null,
    val producer: MediaProducer?=null,
)
