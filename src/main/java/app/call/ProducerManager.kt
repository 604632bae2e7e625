package app.call

import app.state.ConsumerEvent
import app.state.ConsumerRequest
import app.state.HiveConsumer
import io.dyte.core.network.models.IceServerData
import kotlinx.coroutines.flow.Flow
import transport.TransportOptions
import webrtc.LocalVideoTrack
import webrtc.events.MediaTrack

/**
 * The self media of a meeting and the consumers of the other peers' media, as the controllers
 * call it. The Boolean queries are suspend functions.
 */
interface ProducerManager {
    suspend fun cleanupProducers(id: String? = null)

    suspend fun close()

    suspend fun isAudioEnabled(): Boolean

    suspend fun isConnected(): Boolean

    suspend fun isScreenSharing(): Boolean

    suspend fun isVideoEnabled(): Boolean

    suspend fun pause()

    fun reset()

    suspend fun resume()

    suspend fun restart()

    fun setCodec(codec: String)

    fun setDeviceId(deviceId: String)

    /** Turns the published camera on again. */
    suspend fun enableVideo()

    /** Turns the published microphone on again. */
    suspend fun enableAudio()

    /** Pauses the camera's producer. */
    suspend fun disableVideo()

    /** Pauses the microphone's producer. */
    suspend fun disableAudio()

    suspend fun shareMic(track: MediaTrack?)

    suspend fun shareCam(track: MediaTrack?)

    /** The published microphone and camera tracks. */
    fun getSelfTracks(): Pair<MediaTrack?, LocalVideoTrack?>

    suspend fun consume(request: ConsumerRequest)

    fun getInternalEvents(): Flow<ConsumerEvent>

    fun getProducerIdToConsumerIdMap(): MutableMap<String, String>

    fun getConsumers(): Map<String, HiveConsumer>

    suspend fun consumePeer(peerId: String?)

    suspend fun pauseConsumer(id: String)

    suspend fun resumeConsumer(id: String)

    suspend fun resetConsumers(reason: String?)

    suspend fun createRecvTransport(transportOptions: TransportOptions?, iceServers: List<IceServerData>)

    suspend fun createSendTransport(transportOptions: TransportOptions?, iceServers: List<IceServerData>)

    suspend fun setupTransports(iceServers: List<IceServerData>? = null)

    suspend fun startProducers(videoTrack: MediaTrack?, audioTrack: MediaTrack?)

    suspend fun removePeerConsumers(peerId: String)

    suspend fun closeConsumer(id: String?)

    suspend fun closeAll(reason: String)
}
