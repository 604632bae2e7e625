package app.files

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import app.participant.AudioDevice
import app.participant.DeviceKind
import app.participant.VideoDevice
import webrtc.TrackState
import webrtc.state
import webrtc.events.MediaKind
import webrtc.events.MediaTrack

/**
 * Self's microphone and camera tracks, and the device's audio outputs and cameras as Android lists
 * them. Tracks are made on first use, and again once ended; the selected devices start as the
 * first of each list.
 */
class MediaUtilsImpl(private val utilsProvider: UtilsProvider) : MediaUtils {
    private var audioTrack: MediaTrack? = null
    private var videoTrack: MediaTrack? = null
    private var selectedAudioDevice: AudioDevice? = null
    private var selectedVideoDevice: VideoDevice? = null

    private val context: Context get() = utilsProvider.getPlatformUtils().context as Context

    /** The track, unless it ended: a producer's close (as when the connection drops) stops its track. */
    private fun MediaTrack?.live(): MediaTrack? = this?.takeIf { it.state == TrackState.Live }

    override fun init() {
        if (audioTrack.live() == null) audioTrack = MediaTrack.create(MediaKind.Audio)
    }

    override fun startVideo() {
        val track = videoTrack.live() ?: MediaTrack.create(MediaKind.Video).also { videoTrack = it }
        track.setEnabled(true)
    }

    override fun getAudioTrack(): MediaTrack? {
        init()
        return audioTrack
    }

    override fun getVideoTrack(): MediaTrack? = videoTrack.live() ?: MediaTrack.create(MediaKind.Video).also { videoTrack = it }

    override fun getAudioDevices(): List<AudioDevice> {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        return audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).map { info: AudioDeviceInfo ->
            val name = typeName(info.type) ?: info.productName?.toString().orEmpty()
            AudioDevice(AudioDevice.DeviceInfo("${info.type}:${info.id}", name))
        }
    }

    /** A device is named by its kind; a kind not listed here by the product's name. */
    private fun typeName(type: Int): String? = when (type) {
        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "speaker"
        AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "earpiece"
        AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> "wired headset"
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> "bluetooth"
        else -> null
    }

    override fun getSelectedAudioDevice(): AudioDevice? = selectedAudioDevice ?: getAudioDevices().firstOrNull()

    override fun setAudioDevice(device: AudioDevice) {
        selectedAudioDevice = device
    }

    override fun getVideoDevices(): List<VideoDevice> {
        val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        return cameraManager.cameraIdList.map { id ->
            val facing = cameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING)
            VideoDevice(id, DeviceKind.of(facing))
        }
    }

    override fun getSelectedVideoDevice(): VideoDevice? = selectedVideoDevice ?: getVideoDevices().firstOrNull()

    override fun setVideoDevice(device: VideoDevice) {
        selectedVideoDevice = device
    }
}
