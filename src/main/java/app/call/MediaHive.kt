/*
 * Tracks the producers this client is sending, one per track kind, and tells meeting listeners
 * when camera or microphone sharing starts or stops. Each share method stores its producer and
 * starts a coroutine that watches the producer's events. On a "close" event carrying an offer, the
 * offer goes to the SFU socket handler and the server's answer is handed to the producer's
 * callback. The producer is then dropped from the map and its disconnect callback runs the
 * matching unshare method. Consumer pause and resume send the toggle request and change the local
 * consumer in separate coroutines, so the two steps have no fixed order.
 */
package app.call

import app.hive.HiveSFUSocketHandler
import app.state.HiveConsumer
import app.state.HiveProducer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import listeners.MeetingListener
import media.edge.CloseProducerRequest
import media.edge.ToggleConsumerRequest as ConsumerToggleRequest
import observability.Logger
import sdp.SdpMessage
import sdp.SdpTarget
import webrtc.events.SdpType
import webrtc.events.SessionDescription
import webrtc.events.VideoStreamTrack

class MediaHive(
    private val scope: CoroutineScope,
    private val socketHandler: HiveSFUSocketHandler,
    private val listeners: List<MeetingListener>
) {

    /**
     * Keyed by TrackKind.toString(), so each kind holds at most one entry, and sharing the same
     * kind again overwrites the stored producer.
     */
    private val producerMap = mutableMapOf<String, HiveProducer>()

    private fun notifyListeners(action: (MeetingListener) -> Unit) {
        listeners.forEach(action)
    }

    /**
     * The producer is stored before the collector launches, so switchCamera can find a camera
     * producer as soon as shareCam returns.
     */
    private fun createProducer(kind: TrackKind, producer: HiveProducer, onDisconnect: () -> Unit) {
        producerMap[kind.toString()] = producer
        scope.launch {
            handleProducer(kind, producer, onDisconnect)
        }
    }

    internal fun handlePauseConsumer(consumer: HiveConsumer, request: ConsumerToggleRequest) {
        scope.launch {
            socketHandler.toggleConsumer(request)
        }
        scope.launch {
            consumer.pause()
        }
    }

    /**
     * Any event other than "close" ends that iteration early. "trackended" closes the producer
     * only for kinds other than CAM and MIC, which leaves screen share as the one kind closed
     * here.
     */
    private suspend fun handleProducer(kind: TrackKind, producer: HiveProducer, onClose: () -> Unit) {
        producer.getEvents().collect { event ->
            val name = event.name
            if (name != "close") {
                if (name == "trackended") {
                    Logger.info("DyteHive: Producer Trackended for $kind")
                    if (kind != TrackKind.CAM && kind != TrackKind.MIC) {
                        scope.launch { producer.close("track ended") }
                    }
                }
                return@collect
            }
            // With no data, the SDP exchange is skipped, but the map entry is still removed and
            // onClose still runs.
            if (event.data != null) {
                val data = event.data as Map<*, *>
                val offer = data["offerSdp"] as SessionDescription
                @Suppress("UNCHECKED_CAST")
                val callback = data["callback"] as suspend (answer: SessionDescription) -> Any
                val reason = data["reason"] as? String ?: "Reason not provided peepoSad"
                Logger.info("DyteHive: Producer Id = ${producer.getId()} closed with reason: $reason")
                val request = CloseProducerRequest(
                    producer.getId(),
                    SdpMessage(SdpTarget.PUBLISHER, offer.type.toString().lowercase(), offer.sdp)
                )
                // The server answers the close offer; its SDP is handed back to the producer's callback
                try {
                    val response = socketHandler.closeProducer(request)
                    // A null response or description, an unknown answer type, or a failing
                    // callback throws here. The catch only logs the error, so the cleanup after
                    // this block still runs.
                    val answer = response!!.description!!
                    callback(SessionDescription(toSdpType(answer.type)!!, answer.sdp))
                } catch (e: Exception) {
                    Logger.error("DyteHive: Producer close error: $e")
                }
            }
            producerMap.remove(kind.toString())
            onClose()
        }
    }

    internal fun handleResumeConsumer(consumer: HiveConsumer, request: ConsumerToggleRequest) {
        scope.launch {
            socketHandler.toggleConsumer(request)
        }
        scope.launch {
            consumer.resume()
        }
    }

    /**
     * Compares the lowercased enum name with the given string, which must already be lowercase. A
     * string that matches no constant yields null.
     */
    private fun toSdpType(type: String): SdpType? =
        SdpType.values().firstOrNull { it.toString().lowercase() == type }

    fun shareCam(producer: HiveProducer) {
        notifyListeners { it.onVideoUpdate(true) }
        // unshareCam removes the CAM entry again, which does nothing if it is already gone, and
        // reports video as off.
        val onDisconnect: () -> Unit = {
            scope.launch {
                unshareCam()
            }
        }
        createProducer(TrackKind.CAM, producer, onDisconnect)
    }

    fun shareMic(producer: HiveProducer) {
        notifyListeners { it.onAudioUpdate(true) }
        val onDisconnect: () -> Unit = {
            scope.launch {
                unshareMic()
            }
        }
        createProducer(TrackKind.MIC, producer, onDisconnect)
    }

    /**
     * Unlike camera and mic, sharing or unsharing the screen sends no listener notification.
     */
    fun shareScreen(producer: HiveProducer) {
        val videoOnDisconnect: () -> Unit = {
            scope.launch {
                unshareScreen()
            }
        }
        createProducer(TrackKind.SCREENSHARE_VIDEO, producer, videoOnDisconnect)
    }

    fun switchCamera() {
        // Does nothing when no camera producer is stored.
        val producer = producerMap[TrackKind.CAM.toString()] ?: return
        scope.launch {
            (producer.getTrack() as VideoStreamTrack).switchCamera()
        }
    }

    fun unshareCam() {
        producerMap.remove(TrackKind.CAM.toString())
        notifyListeners { it.onVideoUpdate(false) }
    }

    fun unshareMic() {
        producerMap.remove(TrackKind.MIC.toString())
        notifyListeners { it.onAudioUpdate(false) }
    }

    fun unshareScreen() {
        producerMap.remove(TrackKind.SCREENSHARE_VIDEO.toString())
    }

    /**
     * Passing true sends nothing. Only disabling notifies listeners.
     */
    fun setVideoEnabled(enabled: Boolean) {
        if (!enabled) {
            notifyListeners { it.onVideoUpdate(false) }
        }
    }

    fun removeProducer(producer: HiveProducer){
        // runBlocking holds the calling thread until close returns. The reason passed is null.
        runBlocking { producer.close(null) }
    }
}
