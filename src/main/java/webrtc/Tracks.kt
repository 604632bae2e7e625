package webrtc

import webrtc.events.MediaTrack
import webrtc.events.TrackStates
import webrtc.events.RtpTransceiver
import webrtc.events.StreamInfo

/** The ready state of a track. */
sealed class TrackState {
    object Live : TrackState()
    object Ended : TrackState()
}

val MediaTrack.state: TrackState get() = TrackStates.readyState(this)

/** A track that the far side started sending, with its streams and transceiver. */
class TrackEvent(val track: MediaTrack, val streams: List<StreamInfo>, val transceiver: RtpTransceiver)

class IceCandidate(val sdpMid: String, val sdpMLineIndex: Int, val candidate: String)

/** The names the meeting controllers use for the wrapper's kinds, directions and camera track. */
typealias TrackKind = webrtc.events.MediaKind
typealias TransportDirection = webrtc.events.TransceiverDirection
typealias LocalVideoTrack = webrtc.events.LocalVideoTrack
