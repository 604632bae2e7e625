package app.state

import hive.handlers.Device
import hive.handlers.SignalingHandler
import webrtc.events.MediaKind
import webrtc.events.MediaTrack
import webrtc.events.StreamInfo

/** What a consumer is made from: the server's consumer description and the received track. */
class RemoteStream(
    val consumerId: String?,
    val producerId: String,
    val producingPeerId: String,
    val kind: MediaKind,
    val paused: Boolean?,
    val appData: Map<String, Any>,
    val streamId: String,
    val device: Device,
    val track: MediaTrack?,
    val autoClose: Boolean?,
    val timestamp: Long?,
    val codec: String? = null,
) {
    val trackId: String = track?.id ?: ""
}

/** A track that arrived on a receive transport, with the stream it came in. */
class IncomingTrack(val track: MediaTrack?, val stream: StreamInfo?)

/** A consumer as the meeting describes it. */
open class ConsumerBase(
    open val consumerId: String,
    open val trackId: String,
    open val streamId: String,
    open val enabled: Boolean,
    open val active: Boolean,
    open val kind: MediaKind,
)

/** What a producer is made from: its id, the local track and the transport that sends it. */
class LocalTrack(
    private val id: String,
    private val signaling: SignalingHandler,
    private val transportId: String,
    private val track: MediaTrack,
    private val stopTrackOnClose: Boolean = true,
    private val syncTrack: Boolean = true,
    private val notifySignaling: Boolean = true,
    private val extras: MutableMap<String, Any>? = null,
    private val timeout: Long? = null,
) {
    fun id() = id
    fun signaling() = signaling
    fun transportId() = transportId
    fun track() = track
    fun stopTrackOnClose() = stopTrackOnClose
    fun syncTrack() = syncTrack
    fun notifySignaling() = notifySignaling
    fun extras() = extras
    fun timeout() = timeout
}
