package hive.handlers

import handlers.ReplaceTrackRequest
import handlers.SetEncodingRequest
import handlers.SpatialLayerRequest
import webrtc.TrackEvent
import webrtc.events.Encoding
import webrtc.events.IceTransportPolicy
import webrtc.events.MediaTrack
import webrtc.events.PeerConnection
import webrtc.events.RtcIceServer
import webrtc.events.RtpTransceiver
import webrtc.events.SessionDescription
import webrtc.events.StatsReport
import webrtc.events.StreamInfo
import webrtc.events.TransceiverDirection

/** A WebRTC send or receive handler of one transport. */
abstract class HiveHandler {
    /** The transceivers of sent tracks, by mid. */
    private val transceivers = mutableMapOf<String, RtpTransceiver>()

    fun transceivers(): MutableMap<String, RtpTransceiver> = transceivers

    abstract fun getName(): String
    abstract fun getPeerConnection(): PeerConnection
    abstract suspend fun getStats(): StatsReport
    abstract suspend fun init(handlerOptions: HandlerOptions)
    abstract suspend fun replaceTrack(localId: String, track: MediaTrack?)
    abstract suspend fun stopSending(localId: String): SessionResult
    abstract fun close()
    abstract suspend fun connect(): SessionResult
    abstract suspend fun send(sendOptions: SendOptions): SendResult

    private fun sender(localId: String) = transceivers()[localId]?.sender ?: throw Error("Associated RtpTransceiver not found")

    /** The engine's stats of the transceiver that sends [localId]'s track; null when there is none. */
    suspend fun getStats(localId: String): List<Map<String, Any>>? {
        val mid = transceivers()[localId]?.mid ?: return null
        return getStats().stats.values.filter { it["mid"] == mid }
    }

    suspend fun replaceTrack(request: ReplaceTrackRequest) = replaceTrack(request.localId, request.track)

    /** Every send encoding of the track takes the given parameters, keeping its rid. */
    fun setRtpEncodingParameters(request: SetEncodingRequest) {
        val sender = sender(request.localId)
        val params = request.params
        sender.encodings = sender.encodings.ifEmpty { listOf(Encoding()) }
            .map { Encoding(it.rid, params.active, params.maxBitrateBps, params.scaleResolutionDownBy) }
    }

    /** Sends the simulcast layers up to [SpatialLayerRequest.spatialLayer] and stops the higher ones. */
    fun setMaxSpatialLayer(request: SpatialLayerRequest) {
        val sender = sender(request.localId)
        sender.encodings = sender.encodings.mapIndexed { layer, it ->
            Encoding(it.rid, layer <= request.spatialLayer, it.maxBitrateBps, it.scaleResolutionDownBy)
        }
    }

    /** Stops sending the track; the offer that tells of it is set locally. */
    suspend fun closeProducer(localId: String, reason: String?): SessionResult = stopSending(localId)
}

/** Options of a handler's init. */
class HandlerOptions(
    val direction: TransceiverDirection,
    val options: Map<String, Any?>? = null,
    val defaultIceServers: List<RtcIceServer>? = null,
    val defaultTransportPolicy: IceTransportPolicy? = null,
    val onTrack: suspend (TrackEvent) -> Unit = {},
)

/** How a track is produced: the codec it is sent with, and fmtp parameters to add for it. */
class ProduceSettings(val name: String?, val parameters: List<String>? = null)

/** Options of a handler's send. */
class SendOptions(
    val track: MediaTrack,
    val stream: StreamInfo? = null,
    val encodings: List<Encoding>? = null,
    val codec: ProduceSettings? = null,
)

/** A local offer, and the callback that applies the far side's answer. */
class SessionResult(private val offerSdp: SessionDescription, private val callback: suspend (SessionDescription) -> Unit) {
    fun offerSdp(): SessionDescription = offerSdp
    fun callback(): suspend (SessionDescription) -> Unit = callback
}

/** The offer of a send, the callback that applies the answer and returns the mid, and the track's ssrc. */
class SendResult(
    val offer: SessionDescription,
    val callback: suspend (SessionDescription) -> String?,
    val ssrc: Long?,
)
