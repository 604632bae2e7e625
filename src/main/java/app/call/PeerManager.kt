/*
 * Extends ProducerManager with consumer closing that can skip the server, ICE and transport
 * reports, screen-share producing, ICE restart, and unpublishing by track.
 */
package app.call

import app.state.ConsumerInfo
import app.state.HiveConsumer
import webrtc.events.LocalAudioTrack
import webrtc.events.LocalVideoTrack
import webrtc.events.MediaTrack

/** The media of a meeting over the media server (SFU). */
interface PeerManager : ProducerManager {
    /**
     * flag defaults to null; in HivePeerManager, only true skips telling the server.
     */
    suspend fun closeConsumer(id: String, flag: Boolean? = null)

    fun getIceStats(): Map<String, String>

    fun getPeers(): Map<String, HiveConsumer>

    fun getTransportStates(): Pair<LocalAudioTrack?, LocalVideoTrack?>

    suspend fun handleEvent(consumerInfo: ConsumerInfo)

    fun init()

    suspend fun produceTrack(track: MediaTrack, otherTrack: MediaTrack?)

    suspend fun restartIce(track: MediaTrack?)

    suspend fun stopProducer(track: MediaTrack)
}
