package hive.handlers

import webrtc.events.MediaTrack
import webrtc.events.StreamInfo

/** The streams that a receive transport has seen tracks arrive in, by id. */
class Device {
    val producers: MutableMap<String, StreamInfo> = mutableMapOf()
}

/** How a producer reaches the transport that sends its track; transportId is the track's local id there. */
interface SignalingHandler {
    suspend fun close(transportId: String): SessionResult
    suspend fun replaceTrack(transportId: String, track: MediaTrack?)
}
