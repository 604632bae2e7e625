/*
 * Wraps one local media track sent over a signaling transport, keeps its closed and paused state,
 * and publishes lifecycle events on a shared flow. The constructor copies its settings from the
 * LocalTrack options. It also starts a coroutine in the given scope that emits "trackended" when
 * the track ends. pause, resume and replaceTrack turn the track's enabled flag on or off when
 * syncTrack is set, and tell signaling which track to send when notifySignaling is set. close runs
 * once, stops the track if configured, and either emits a bare "close" or closes the transport
 * through signaling and forwards the result.
 */
package app.state

import hive.handlers.SignalingHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import rtc.sdp.Logger
import webrtc.events.MediaKind
import webrtc.events.MediaTrack
import webrtc.events.TrackStates
import webrtc.TrackState

class HiveProducer(
    options: LocalTrack,
    private val scope: CoroutineScope,
    private val logger: Logger,
) {
    /**
     * Set only by close(); after that, pause() and resume() return early and replaceTrack()
     * throws.
     */
    private var closed: Boolean = false

    private val id: String = options.id()
    private val transportId: String
    private val signaling: SignalingHandler = options.signaling()
    private var track: MediaTrack
    private val kind: MediaKind
    private var paused: Boolean
    private val stopTrackOnClose: Boolean = options.stopTrackOnClose()
    private val syncTrack: Boolean = options.syncTrack()
    private val notifySignaling: Boolean = options.notifySignaling()
    private val extras: MutableMap<String, Any>? = options.extras()
    private val timeout: Long? = options.timeout()

    /**
     * Built with no replay and no buffer, so emit() suspends until current collectors take each
     * event, and events emitted with no collector are lost.
     */
    private val events: MutableSharedFlow<ConsumerEvent> = MutableSharedFlow()

    init {
        transportId = options.transportId()
        track = options.track()
        kind = track.kind
        // Starts paused only when syncTrack is on and the track is muted; with syncTrack off, a
        // muted track still gives paused = false.
        paused = options.syncTrack() && options.track().isMuted()

        // The watcher runs in the caller's scope, so it lives until that scope is cancelled and is
        // not stopped by close().
        scope.launch {
            collectTrackEvents()
        }
    }

    /**
     * Errors thrown while stopping are logged, not rethrown, so close() and replaceTrack() go on
     * afterwards.
     */
    private fun stopTrack() {
        try {
            if (stopTrackOnClose) {
                track.stop()
            }
        } catch (err: Error) {
            logger.error(err.toString())
        }
    }

    /**
     * Reads the track field once, when called, so each track swapped in by replaceTrack() needs
     * its own call.
     */
    private suspend fun collectTrackEvents() {
        TrackStates.onEnded(track).collect {
            emitTrackEnded()
        }
    }

    private suspend fun emitTrackEnded() {
        logger.info("DyteMediaClient: HiveProducer: Track ended event")
        events.emit(ConsumerEvent("trackended"))
    }

    /**
     * A null reason takes the else branch, so signaling is called and the event carries a null
     * "reason".
     */
    suspend fun close(reason: String?){
        if (closed) {
            return
        }

        logger.info("DyteMediaClient: HiveProducer: close() with reason: $reason")

        // Set before the first suspending call, so a second close() made while this one is
        // suspended returns at the guard.
        closed = true
        stopTrack()

        // If the transport closed or this is cleanup during disconnection, do not notify remote side.
        if (reason == "transport closed" || reason == "disconnection cleanup") {
            events.emit(ConsumerEvent("close"))
        } else {
            val result = signaling.close(transportId)
            events.emit(ConsumerEvent("close",
                mapOf(
                    "offerSdp" to result.offerSdp(),
                    "callback" to result.callback(),
                    "reason" to reason
                ))
            )
        }
    }

    fun isClosed(): Boolean {
        return closed
    }

    fun getId(): String {
        return id
    }

    fun getKind(): MediaKind {
        return kind
    }

    fun getEvents(): MutableSharedFlow<ConsumerEvent> {
        return events
    }

    fun isPaused(): Boolean {
        return paused;
    }

    fun getTimeout(): Long? {
        return timeout
    }

    fun getTrack(): MediaTrack {
        return track
    }

    suspend fun pause() {
        logger.info("DyteMediaClient: HiveProducer: pause() for $id")

        if (closed) {
            logger.info("DyteMediaClient: HiveProducer: pause(): Producer closed")

            return
        }

        paused =true

        if (syncTrack) {
            track.setEnabled(false)
        }

        if (notifySignaling) {
            // Sends null in place of the track; resume() sends the current track back through the
            // same call.
            signaling.replaceTrack(transportId, null)
        }

        events.emit(ConsumerEvent("pause"))
    }

    /**
     * Steps run in order: reject closed or ended tracks, ignore the same track, signal the new
     * one, stop the old one, swap, match the enabled flag, then watch the new track.
     */
    suspend fun replaceTrack(track: MediaTrack) {
        logger.info("DyteMediaClient: HiveProducer: replaceTrack() with " + track.id)

        if (closed) {
            // A closed Producer does not take the new track; stop it when tracks are stopped on close.
            if (stopTrackOnClose) {
                try {
                    track.stop();
                } catch (error: Error) {
                    logger.error("DyteMediaClient: HiveProducer: error on replaceTrack(): " + error.message);
                }
            }

            throw IllegalStateException("Producer closed")
        } else if (TrackStates.readyState(track) is TrackState.Ended) {
            throw IllegalStateException("Track ended");
        }

        // Do nothing if this is the same track as the current handled one.
        if (track == this.track) {
            logger.info("DyteMediaClient: HiveProducer: replaceTrack(): Same track, ignored")

            return
        }

        // While paused with signaling notifications on, pause() already signalled no track.
        if (!notifySignaling || !paused) {
            signaling.replaceTrack(transportId, track)
        }

        // Still stops the old track, because this.track is reassigned only on the next line.
        stopTrack()

        this.track = track

        if (syncTrack) {
            // The new track takes the pause state; replacing while paused leaves it disabled.
            track.setEnabled(!paused)
        }

        // Watches the new track for its end in scope, like the init watcher.
        scope.launch { collectTrackEvents() }
    }

    suspend fun resume() {
        logger.info("DyteMediaClient: HiveProducer: resume() for $id")

        if (closed) {
            logger.info("DyteMediaClient: HiveProducer: resume(): Producer closed")

            return
        }

        paused = false;

        if (syncTrack) {
            track.setEnabled(true)
        }

        if (notifySignaling) {
            // Sends the current track even when it was never paused, which undoes the null sent by
            // pause().
            signaling.replaceTrack(transportId, track)
        }

        events.emit(ConsumerEvent("resume"))
    }
}
