/*
 * Keeps one local audio track and one local video track, made once by prepare and reused until
 * dispose releases them. Mute, unmute, stopVideo and resume only switch a track's enabled flag, so
 * the track stays live. selectDevice turns the video track between cameras, and the snapshot and
 * stats read the current flags.
 */
package app.call

import webrtc.events.LocalAudioTrack
import webrtc.events.LocalVideoTrack
import webrtc.events.MediaKind
import webrtc.events.MediaResult
import webrtc.events.MediaTrack

/** The local microphone and camera: made by prepare, muted and stopped in place, released by dispose. */
class DefaultCallController : CallController {
    private var audio: LocalAudioTrack? = null
    private var video: LocalVideoTrack? = null
    private var deviceId: String? = null
    private var frontCamera = true

    override fun prepare() {
        // Each track is made only while its field is null, so a repeated prepare keeps the
        // existing tracks; after dispose it makes fresh ones.
        if (audio == null) audio = MediaTrack.create(MediaKind.Audio) as LocalAudioTrack
        if (video == null) video = MediaTrack.create(MediaKind.Video) as LocalVideoTrack
    }

    override fun getConfig(): LocalAudioTrack? = audio

    override fun getTrack(): LocalVideoTrack? = video

    override fun getVideoTrack(): LocalVideoTrack? = video

    override fun mute() {
        audio?.setEnabled(false)
    }

    override fun unmute() {
        audio?.setEnabled(true)
    }

    override fun stopVideo() {
        video?.setEnabled(false)
    }

    override fun resume() {
        video?.setEnabled(true)
    }

    /** "front" and "back" name the cameras; the video track turns to the one asked for. */
    override fun selectDevice(deviceId: String) {
        this.deviceId = deviceId
        // Any id other than "back" counts as front. Starting on front, "back" switches once, a
        // second "back" does nothing, and "front" switches back.
        val front = deviceId != "back"
        if (front != frontCamera) {
            video?.switchCamera()
            frontCamera = front
        }
    }

    /**
     * A missing track reports as disabled, because null == true is false.
     */
    override fun getSnapshot(): MediaResult = MediaResult(
        mapOf("audioEnabled" to (audio?.enabled == true), "videoEnabled" to (video?.enabled == true), "deviceId" to deviceId)
    )

    override fun getStats(): MediaResult = MediaResult(
        listOfNotNull(audio, video).associate { it.kind.name.lowercase() to mapOf("id" to it.id, "enabled" to it.enabled) }
    )

    /**
     * The tracks are stopped before the fields are cleared, so they can't be used after dispose;
     * prepare must run again before the getters return tracks.
     */
    override fun dispose() {
        audio?.stop()
        video?.stop()
        audio = null
        video = null
    }
}
