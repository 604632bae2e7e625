/*
 * Derives typed flows from a PeerConnection's events flow, each keeping one PeerEvent subtype and
 * mapping it to its payload.
 */
package webrtc.events

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map

/**
 * Emits Unit for each signal event, so collectors learn only that one occurred, not its contents.
 */
public fun PeerConnection.signals(): Flow<Unit> = events.filter { it is PeerEvent.SignalEvent }.map { }
/**
 * The safe cast yields null for every other event type, and filterNotNull drops those; the
 * functions below follow the same pattern.
 */
public fun PeerConnection.transceivers(): Flow<RtpTransceiver> = events.map { it as? PeerEvent.TransceiverEvent }.filterNotNull().map { it.transceiver() }
public fun PeerConnection.localStreams(): Flow<StreamInfo> = events.map { it as? PeerEvent.LocalStreamEvent }.filterNotNull().map { it.stream() }
public fun PeerConnection.localTracks(): Flow<MediaTrack> = events.map { it as? PeerEvent.LocalTrackEvent }.filterNotNull().map { it.track() }
public fun PeerConnection.remoteTracks(): Flow<MediaTrack> = events.map { it as? PeerEvent.RemoteTrackEvent }.filterNotNull().map { it.track() }
public fun PeerConnection.remoteStreams(): Flow<StreamInfo> = events.map { it as? PeerEvent.RemoteStreamEvent }.filterNotNull().map { it.stream() }
