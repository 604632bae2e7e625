// Stand-in for the native PS recording engine's JNI bridge (us.zoom.common.ps.jnibridge.PSMgr):
// it keeps each recording's state in memory, counts recorded time, and "uploads" a kept recording
// by reporting the result through PSCallback on the main thread: no connected network fails with
// code 2002, an empty recording (no recorded time) fails with code 2003, anything else succeeds.
// A failed recording is kept and can be uploaded again.
package us.zoom.common.ps.jnibridge

import android.content.Context
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.nio.ByteBuffer

class PSMgr(private val context: Context, private val callback: PSCallback) {

    private class Recording(val screen: Boolean, var video: Boolean, var audio: Boolean) {
        var started = false
        var paused = false
        var since = 0L
        var recordedMillis = 0L
        var cameraId: String? = null
        var uploaded = false
        var failed = false
    }

    private val handler = Handler(Looper.getMainLooper())
    private val recordings = HashMap<Int, Recording>()
    private var nextId = 1
    private var shareMgr: ShareMgr? = ShareMgr()

    fun prepareRecording(video: Boolean, audio: Boolean, screen: Boolean): Int {
        val id = nextId++
        recordings[id] = Recording(screen, video, audio)
        return id
    }

    fun isRecordingStarted(id: Int): Boolean = recordings[id]?.started == true
    fun isRecordingPaused(id: Int): Boolean = recordings[id]?.paused == true

    fun startRecording(id: Int) {
        val rec = recordings[id] ?: return
        if (!rec.started) {
            rec.started = true
            rec.paused = false
            rec.since = SystemClock.uptimeMillis()
        }
    }

    fun pauseRecording(id: Int) {
        val rec = recordings[id] ?: return
        if (rec.started && !rec.paused) {
            rec.recordedMillis += SystemClock.uptimeMillis() - rec.since
            rec.paused = true
        }
    }

    fun resumeRecording(id: Int) {
        val rec = recordings[id] ?: return
        if (rec.started && rec.paused) {
            rec.paused = false
            rec.since = SystemClock.uptimeMillis()
        }
    }

    /** Ends the recording; a kept one is uploaded, another is dropped. */
    fun finishRecording(id: Int, keep: Boolean) {
        val rec = recordings[id] ?: return
        if (!rec.started) {
            return
        }
        pauseRecording(id)
        rec.started = false
        rec.paused = false
        if (keep) {
            uploadRecording(id)
        } else {
            recordings.remove(id)
        }
    }

    fun uploadRecording(id: Int) {
        val rec = recordings[id] ?: return
        handler.post {
            val network = context.getSystemService(ConnectivityManager::class.java)?.activeNetworkInfo
            val (result, code) = when {
                network == null || !network.isConnected -> RESULT_FAILED to CODE_NETWORK
                rec.recordedMillis <= 0L -> RESULT_FAILED to CODE_EMPTY
                else -> RESULT_SUCCESS to 0
            }
            rec.uploaded = result == RESULT_SUCCESS
            rec.failed = !rec.uploaded
            callback.dispatchUploadFinished(id, result, code)
        }
    }

    /** Uploads again every recording whose upload failed. */
    fun retryFailedUploads() = recordings.filterValues { it.failed }.keys.forEach(::uploadRecording)

    fun releaseRecording(id: Int) {
        recordings[id]?.takeIf { !it.failed }?.let { recordings.remove(id) }
    }

    fun setVideo(id: Int, on: Boolean, cameraId: String?) {
        val rec = recordings[id] ?: return
        rec.video = on
        if (cameraId != null) {
            rec.cameraId = cameraId
        }
    }

    fun setAudio(id: Int, on: Boolean) {
        recordings[id]?.audio = on
    }

    fun recordedMillis(id: Int): Long = recordings[id]?.recordedMillis ?: 0L

    /** The camera a recording's video is on; null is the engine's default camera. */
    fun cameraId(id: Int): String? = recordings[id]?.cameraId

    fun failedUploadCount(): Int = recordings.values.count { it.failed }

    fun getShareMgr(): ShareMgr? = shareMgr

    fun shutdown() {
        recordings.clear()
        shareMgr = null
    }

    /** Takes the frames of a screen recording. */
    class ShareMgr {
        var frameCount = 0
            private set

        fun nativeFeedShareFrameData(width: Int, height: Int, timestamp: Int, data: ByteBuffer) {
            if (width > 0 && height > 0 && data.remaining() > 0) {
                frameCount++
            }
        }
    }

    companion object {
        const val RESULT_SUCCESS = 1
        const val RESULT_FAILED = 3
        const val CODE_NETWORK = 2002
        const val CODE_EMPTY = 2003
    }
}
