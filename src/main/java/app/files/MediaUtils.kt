package app.files

import app.participant.AudioDevice
import app.participant.VideoDevice
import webrtc.events.MediaTrack

/** Self's local media: the microphone and camera tracks and the devices behind them. */
interface MediaUtils {
    fun init()

    fun startVideo()

    fun getAudioTrack(): MediaTrack?

    fun getVideoTrack(): MediaTrack?

    fun getAudioDevices(): List<AudioDevice>

    fun getSelectedAudioDevice(): AudioDevice?

    fun setAudioDevice(device: AudioDevice)

    fun getVideoDevices(): List<VideoDevice>

    fun getSelectedVideoDevice(): VideoDevice?

    fun setVideoDevice(device: VideoDevice)
}
