package app.files

import app.participant.AudioDevice
import app.participant.VideoDevice
import webrtc.events.MediaTrack

/** The local participant's capture: microphone and camera tracks, and the devices they use. */
interface MediaUtils {
    fun init()

    fun getAudioTrack(): MediaTrack?

    fun getVideoTrack(): MediaTrack?

    fun startVideo()

    fun getAudioDevices(): List<AudioDevice>

    fun getSelectedAudioDevice(): AudioDevice?

    fun setAudioDevice(device: AudioDevice)

    fun getVideoDevices(): List<VideoDevice>

    fun getSelectedVideoDevice(): VideoDevice?

    fun setVideoDevice(device: VideoDevice)
}
