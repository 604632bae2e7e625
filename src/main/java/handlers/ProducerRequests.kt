package handlers

import webrtc.events.Encoding
import webrtc.events.MediaTrack

/** A producer's requests to the handler of its transport; localId names the producer's transceiver there. */
data class ReplaceTrackRequest(val localId: String, val track: MediaTrack)

data class SetEncodingRequest(val localId: String, val params: Encoding)

data class SpatialLayerRequest(val localId: String, val spatialLayer: Int)
