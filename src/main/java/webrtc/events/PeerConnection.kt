/*
 * Wraps a native peer connection behind enum-typed configuration, descriptions and transceivers,
 * and republishes the engine's observer callbacks as shared flows. Each callback pushes into one
 * or more internal flows. The onXxxFlow extensions expose each flow on its own, while events
 * carries transceiver, track, stream and negotiation signals in one PeerEvent stream. Strings to
 * and from the engine are enum names in lower case, so each enum name must match the engine's
 * spelling. The transceiver list is fed both by local addTransceiver calls and by remote tracks
 * from onTrack.
 */
package webrtc.events

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import webrtc.DataChannel
import webrtc.IceCandidate
import webrtc.TrackEvent
import webrtc.engine.NativeDataChannel
import webrtc.engine.NativePeerConnection
import webrtc.engine.NativeTrack
import webrtc.engine.NativeTransceiver

enum class BundlePolicy { Balanced, MaxBundle, MaxCompat }
enum class RtcpMuxPolicy { Negotiate, Require }
enum class IceTransportPolicy { None, Relay, NoHost, All }
enum class IceConnectionState { New, Checking, Connected, Completed, Failed, Disconnected, Closed }
enum class IceGatheringState { New, Gathering, Complete }
enum class TransceiverDirection { SendRecv, SendOnly, RecvOnly, Inactive, Stopped }
enum class SdpType { Offer, Pranswer, Answer, Rollback }

class RtcIceServer(val urls: List<String>, val username: String? = null, val password: String? = null)

class RtcConfiguration(
    val bundlePolicy: BundlePolicy = BundlePolicy.Balanced,
    val iceServers: List<RtcIceServer> = listOf(),
    val iceTransportPolicy: IceTransportPolicy = IceTransportPolicy.All,
    val rtcpMuxPolicy: RtcpMuxPolicy = RtcpMuxPolicy.Require,
)

class OfferOptions(val iceRestart: Boolean = false)

class SessionDescription(val type: SdpType, val sdp: String)

/** One send encoding (a simulcast layer). */
class Encoding(
    val rid: String? = null,
    val active: Boolean = true,
    val maxBitrateBps: Int? = null,
    val scaleResolutionDownBy: Double? = null,
)

class TransceiverInit(
    val direction: TransceiverDirection = TransceiverDirection.SendRecv,
    val streams: List<StreamInfo?> = listOf(),
    val sendEncodings: List<Encoding> = listOf(),
)

/** What happens on a peer connection, as [PeerConnection.events] tells it. */
sealed class PeerEvent {
    object SignalEvent : PeerEvent()
    class TransceiverEvent(private val transceiver: RtpTransceiver) : PeerEvent() {
        fun transceiver() = transceiver
    }
    class LocalStreamEvent(private val stream: StreamInfo) : PeerEvent() {
        fun stream() = stream
    }
    class LocalTrackEvent(private val track: MediaTrack) : PeerEvent() {
        fun track() = track
    }
    class RemoteTrackEvent(private val track: MediaTrack) : PeerEvent() {
        fun track() = track
    }
    class RemoteStreamEvent(private val stream: StreamInfo) : PeerEvent() {
        fun stream() = stream
    }
}

class StatsReport(val timestampUs: Long, val stats: Map<String, Map<String, Any>>)

/**
 * Shares its native transceiver with the RtpTransceiver that owns it. Each read of track wraps the
 * native track afresh, so compare tracks with equals, which matches by native identity, not with
 * ===.
 */
class RtpSender internal constructor(private val native: NativeTransceiver) {
    val track: MediaTrack? get() = native.track?.let { MediaTrack.of(it) }

    /** The send encodings (simulcast layers) of the track. */
    var encodings: List<Encoding> = listOf()

    /**
     * Passing null detaches the track from the transceiver; removeTrack relies on this.
     */
    fun replaceTrack(track: MediaTrack?) {
        native.track = track?.native
    }
}

class RtpTransceiver internal constructor(internal val native: NativeTransceiver) {
    val sender = RtpSender(native)
    /**
     * An unassigned mid reads as an empty string rather than null.
     */
    val mid: String get() = native.mid ?: ""
    /**
     * The getter matches the engine's string against each entry's lowercased name; first throws
     * NoSuchElementException if no entry matches.
     */
    var direction: TransceiverDirection
        get() = TransceiverDirection.entries.first { it.sdp == native.direction }
        set(value) {
            native.direction = value.sdp
        }
}

/**
 * For example, SendOnly becomes "sendonly", the spelling sent to and read from the native
 * transceiver.
 */
private val TransceiverDirection.sdp get() = name.lowercase()

/** A peer connection of the media engine; its events come out of the onXxxFlow extensions. */
class PeerConnection(val configuration: RtcConfiguration) {
    // Each flow buffers up to 64 events, so tryEmit from an engine callback never suspends. With
    // no collector the event is dropped, and past a full buffer tryEmit fails and the event is
    // lost.
    internal val trackEvents = MutableSharedFlow<TrackEvent>(extraBufferCapacity = 64)
    internal val candidates = MutableSharedFlow<IceCandidate>(extraBufferCapacity = 64)
    internal val negotiationNeeded = MutableSharedFlow<Unit>(extraBufferCapacity = 64)
    internal val dataChannels = MutableSharedFlow<DataChannel>(extraBufferCapacity = 64)
    /** Every state in turn (a late collector starts at the latest one), so no change is lost. */
    internal val iceConnectionState = MutableSharedFlow<IceConnectionState>(replay = 1, extraBufferCapacity = 64).apply { tryEmit(IceConnectionState.New) }
    // Seeded with New, like the connection state, so a collector starts from a defined state
    // before the engine reports any change.
    internal val iceGatheringState = MutableSharedFlow<IceGatheringState>(replay = 1, extraBufferCapacity = 64).apply { tryEmit(IceGatheringState.New) }
    // Holds local and remote transceivers in arrival order; transceivers() hands out a copy, so
    // callers cannot change it.
    private val transceivers = mutableListOf<RtpTransceiver>()
    private val peerEvents = MutableSharedFlow<PeerEvent>(extraBufferCapacity = 64)

    /** Negotiation signals, and the transceivers, tracks and streams as they are added or arrive. */
    val events: Flow<PeerEvent> = peerEvents

    // Properties initialize in declaration order, so every flow above already exists when this
    // observer first calls back.
    private val native = NativePeerConnection(object : NativePeerConnection.Observer {
        override fun onIceConnectionChange(state: String) {
            // Matches by lowercased name; a state string with no matching entry makes first throw
            // inside the callback.
            iceConnectionState.tryEmit(IceConnectionState.entries.first { it.name.lowercase() == state })
        }

        override fun onIceGatheringChange(state: String) {
            iceGatheringState.tryEmit(IceGatheringState.entries.first { it.name.lowercase() == state })
        }

        override fun onIceCandidate(mid: String, index: Int, candidate: String) {
            candidates.tryEmit(IceCandidate(mid, index, candidate))
        }

        // Signals both the dedicated negotiation flow and events, so collectors of either one see
        // it.
        override fun onNegotiationNeeded() {
            negotiationNeeded.tryEmit(Unit)
            peerEvents.tryEmit(PeerEvent.SignalEvent)
        }

        override fun onTrack(track: NativeTrack, streamIds: List<String>, transceiver: NativeTransceiver) {
            // Each remote track gets a new RtpTransceiver wrapper, which is appended to the list.
            val wrapped = RtpTransceiver(transceiver).also { transceivers.add(it) }
            val event = TrackEvent(MediaTrack.of(track), streamIds.map { StreamInfo(it) }, wrapped)
            trackEvents.tryEmit(event)
            // On events the order is transceiver, then track, then one stream event per stream id.
            // For example, two stream ids give four events.
            peerEvents.tryEmit(PeerEvent.TransceiverEvent(wrapped))
            peerEvents.tryEmit(PeerEvent.RemoteTrackEvent(event.track))
            event.streams.forEach { peerEvents.tryEmit(PeerEvent.RemoteStreamEvent(it)) }
        }

        override fun onDataChannel(channel: NativeDataChannel) {
            // A channel opened by the far side arrives wrapped; DataChannel's init emits open at
            // once if it is already open.
            dataChannels.tryEmit(DataChannel(channel))
        }
    })

    /** The engine beneath, for what only the far side does (a remote data channel, the network). */
    val engine: NativePeerConnection get() = native

    // Kind and direction go to the engine as lowercased names, and only the non-null stream ids
    // are passed. The send encodings are stored on the sender only and are not passed to the
    // engine.
    fun addTransceiver(track: MediaTrack?, kind: MediaKind, init: TransceiverInit): RtpTransceiver {
        val transceiver = RtpTransceiver(
            native.addTransceiver(kind.name.lowercase(), track?.native, init.direction.sdp, init.streams.mapNotNull { it?.id })
        )
        transceiver.sender.encodings = init.sendEncodings
        transceivers.add(transceiver)
        // Local events follow the same order as onTrack: the transceiver, then the track if there
        // is one, then each non-null stream.
        peerEvents.tryEmit(PeerEvent.TransceiverEvent(transceiver))
        track?.let { peerEvents.tryEmit(PeerEvent.LocalTrackEvent(it)) }
        init.streams.filterNotNull().forEach { peerEvents.tryEmit(PeerEvent.LocalStreamEvent(it)) }
        return transceiver
    }

    fun transceivers(): List<RtpTransceiver> = transceivers.toList()

    // It only detaches the track through replaceTrack(null); the transceiver stays in the list,
    // and the result is always true.
    fun removeTrack(sender: RtpSender): Boolean {
        sender.replaceTrack(null)
        return true
    }

    fun createDataChannel(label: String): DataChannel? = DataChannel(native.createDataChannel(label))

    suspend fun createOffer(options: OfferOptions): SessionDescription = SessionDescription(SdpType.Offer, native.createOffer())

    suspend fun createAnswer(options: OfferOptions): SessionDescription = SessionDescription(SdpType.Answer, native.createAnswer())

    suspend fun setLocalDescription(description: SessionDescription) =
        native.setLocalDescription(description.type.name.lowercase(), description.sdp)

    // An IllegalStateException from the engine becomes a WebRtcClosedException that keeps its
    // message, or a default one if the message is null; other exceptions pass through unchanged.
    suspend fun setRemoteDescription(description: SessionDescription) {
        try {
            native.setRemoteDescription(description.type.name.lowercase(), description.sdp)
        } catch (e: IllegalStateException) {
            throw WebRtcClosedException(e.message ?: "PeerConnection closed")
        }
    }

    // The timestamp is System.nanoTime divided by 1000, giving microseconds on a monotonic clock
    // rather than wall time, so timestamps compare only within one process.
    suspend fun getStats(): StatsReport = StatsReport(System.nanoTime() / 1000, native.stats())

    fun close() = native.close()
}

/**
 * These public extensions are the only way code outside the module can collect the internal flows.
 */
fun PeerConnection.onTrackFlow(): Flow<TrackEvent> = trackEvents
fun PeerConnection.onIceCandidateFlow(): Flow<IceCandidate> = candidates
fun PeerConnection.onNegotiationNeededFlow(): Flow<Unit> = negotiationNeeded
fun PeerConnection.onDataChannelFlow(): Flow<DataChannel> = dataChannels
fun PeerConnection.onIceConnectionStateFlow(): Flow<IceConnectionState> = iceConnectionState
fun PeerConnection.onIceGatheringStateFlow(): Flow<IceGatheringState> = iceGatheringState

open class WebRtcException(message: String) : Exception(message)

class WebRtcClosedException(message: String) : WebRtcException(message)

/** The engine's producer of a sent track. */
typealias MediaProducer = RtpSender
