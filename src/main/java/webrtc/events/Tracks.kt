package webrtc.events

import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import webrtc.TrackState
import webrtc.engine.NativeTrack

enum class MediaKind { Audio, Video }

/** A local or received media track of the engine. */
open class MediaTrack internal constructor(internal val native: NativeTrack) {
    val id: String get() = native.id
    val kind: MediaKind get() = if (native.kind == "audio") MediaKind.Audio else MediaKind.Video
    val enabled: Boolean get() = native.enabled

    fun setEnabled(enabled: Boolean) {
        native.enabled = enabled
    }

    /** A disabled track sends silence or black frames. */
    fun isMuted(): Boolean = !native.enabled

    fun stop() = native.stop()

    /** Lets go of the engine's own hold on a received track. */
    fun release() = native.release()

    override fun equals(other: Any?) = other is MediaTrack && other.native === native
    override fun hashCode() = native.hashCode()

    companion object {
        /** A track of a capture device: the microphone or a camera. */
        fun create(kind: MediaKind): MediaTrack =
            if (kind == MediaKind.Audio) LocalAudioTrack(NativeTrack(kind = "audio"))
            else LocalVideoTrack(NativeTrack(kind = "video"))

        internal fun of(native: NativeTrack): MediaTrack =
            if (native.kind == "audio") MediaTrack(native) else VideoStreamTrack(native)
    }
}

open class VideoStreamTrack internal constructor(native: NativeTrack) : MediaTrack(native) {
    fun switchCamera() = native.switchCamera()
}

class LocalAudioTrack internal constructor(native: NativeTrack) : MediaTrack(native)

class LocalVideoTrack internal constructor(native: NativeTrack) : VideoStreamTrack(native)

/** Emits once when the track ends, then completes. */
fun ended(track: MediaTrack): Flow<Unit> = callbackFlow {
    track.native.addEndListener {
        trySend(Unit)
        channel.close()
    }
    awaitClose()
}

object TrackStates {
    fun onEnded(track: MediaTrack): Flow<Unit> = ended(track)

    fun readyState(track: MediaTrack): TrackState = if (track.native.ended) TrackState.Ended else TrackState.Live
}

/** A media stream that tracks are sent in. */
class StreamInfo(val id: String)

/** What the engine reports about local media, by name. */
class MediaResult(val values: Map<String, Any?>)
