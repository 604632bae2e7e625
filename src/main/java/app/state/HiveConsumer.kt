package app.state

import hive.handlers.Device
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import rtc.sdp.Logger
import webrtc.events.MediaKind
import webrtc.events.MediaTrack
import webrtc.events.ended

/**
 * HiveConsumer
 *
 * A HiveConsumer represents an audio or video source used
 * to receive media.
 */

class HiveConsumer(
    private val options: RemoteStream,
    private val coroutineScope:CoroutineScope,
    private val logger: Logger) {

    /**
     * Whether the hiveconsumer is closed
     */
    var closed: Boolean = false
        /**
         * Changes only through close, and never returns to false.
         */
        private set

    /**
     * The consumer id
     */
    val consumerId: String

    /** The consumer id, under the name the controllers read. */
    val id: String get() = consumerId

    /** The id of the remote producer this consumer receives. */
    val producerId: String = options.producerId

    /**
     * The track id
     */
    val trackId: String

    /**
     * The stream id
     */
    val streamId: String

    /**
     * The device
     */
    private val device: Device

    /**
     * The associated media track
     */
    val track: MediaTrack

    /**
     * When false, the track is stopped on close
     */
    private val autoClose: Boolean

    /**
     * Whether the consumer is paused
     */
    var paused: Boolean
        /**
         * Changes only through pause and resume, which also set the track's enabled state.
         */
        private set

    /**
     * The media kind
     */
    val kind : MediaKind

    /**
     * The codec
     */
    var codec: String?
        private set

    /**
     * The application data
     */
    val appData: Map<String, Any>

    /**
     * The timestamp
     */
    val timestamp: Long?

    init {
        // consumerId and track are required; construction throws NullPointerException if either is
        // null.
        consumerId = options.consumerId!!
        trackId = options.trackId
        streamId = options.streamId
        device = options.device
        track = options.track!!
        // Both default to false, so close stops the track unless autoClose is true.
        autoClose = options.autoClose  ?: false
        paused = options.paused ?: false
        codec = options.codec
        appData = options.appData
        // Taken from the track, not from options.
        kind = track.kind
        timestamp = options.timestamp
    }

    /**
     * Event flow
     */
    val events = MutableSharedFlow<ConsumerEvent>()

    /**
     * Runs after events is assigned, because initializers run in declaration order and the
     * collector emits into it.
     */
    init {
        coroutineScope.launch { collectTrackEvents() }
    }


    /**
     * Only Error is caught; it is logged so close can still emit its event.
     */
    private fun stopTrack(){
        try {
            track.stop()
        } catch (e: Error) {
            logger.info(e.toString())
        }
    }


    /**
     * Collect the ended events of the media track
     */
    private suspend fun collectTrackEvents(){
        ended(track).collect {
            onTrackEnded()
        }
    }

    /**
     * On mediatrack ended
     */
    private suspend fun onTrackEnded(){
        logger.debug("DyteMediaClient: HiveConsumer: Track ended event")
        // With no subscribers this event is dropped; otherwise emit suspends until every
        // subscriber receives it.
        events.emit(ConsumerEvent("trackended"))
    }

    /**
     * Close the consumer
     */
    suspend fun close(reason:String?){
        // A second call returns here, so "close" is emitted at most once.
        if(closed) return
        logger.debug("DyteMediaClient: HiveConsumer: close() with reason: $reason")
        // Set before the track stops, so later pause and resume calls do nothing.
        closed = true
        if(!autoClose) stopTrack()
        events.emit(ConsumerEvent("close", reason))
    }

    /**
     * Pause the consumer
     */
    suspend fun pause(){
        logger.debug("DyteMediaClient: HiveConsumer: pause() for $consumerId")

        if(closed) {
            logger.debug("DyteMediaClient: HiveConsumer: pause(): Consumer closed")
            return
        }
        // Not guarded against repeats; each call emits another "pause" event.
        paused = true
        track.setEnabled(false)
        events.emit(ConsumerEvent("pause"))
    }

    /**
     * Resume the consumer
     */
    suspend fun resume(){
        logger.debug("DyteMediaClient: HiveConsumer: resume() for $consumerId")
        if(closed){
            logger.debug("DyteMediaClient: HiveConsumer: resume(): Consumer closed")
            return
        }
        paused = false
        track.setEnabled(true)
        events.emit(ConsumerEvent("resume"))
    }


}
