/*
 * Holds the recording screen's platform pieces. There are listener interfaces for native engine,
 * camera and screen-share events, a wrapper that drives one native recording by its id, and
 * failed-upload and preference helpers. There are also camera selection, screen capture through
 * MediaProjection, a keep-screen-on switch and a process-wide registry of services by class.
 * RecordingUseCase must be prepared before its other calls, since each passes the id that
 * preparing stores. ProjectionManager feeds a ShareEventListener, and CameraManager feeds
 * CameraEventListeners.
 */
package us.zoom.proguard

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.view.WindowManager
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import us.zoom.common.ps.jnibridge.PSMgr

/** Events of the native recording engine. */
interface PsEventListener {
    /**
     * Every method has an empty default body, so an implementer overrides only the engine events
     * it needs.
     */
    fun OnIPCDisconnected() {}
    fun OnPTRequestActiveApp() {}
    fun OnPTRequestToTerm(termCode: Int) {}
    fun OnAllSceneConfigReady() {}
    fun OnAsyncRecordingUploadFinished(recordingId: Int, result: Int, code: Int) {}
}

interface CameraEventListener {
    fun onCameraOpened() {}
    fun onBeforeSwitchCamera() {}
    fun onCameraDisconnected() {}
    fun onCameraSelected(cameraId: String) {}
}

interface ShareEventListener {
    /**
     * ProjectionManager calls this on the main thread with the frame's size, its timestamp in
     * milliseconds as an Int, the image format and the first plane's buffer. That image is closed
     * once this returns, so keep a copy of the buffer, not the buffer itself.
     */
    fun onShareFrame(width: Int, height: Int, timestamp: Int, type: Int, data: ByteBuffer)
    /**
     * Called when the MediaProjection reports that it has stopped.
     */
    fun onShareStopped()
}

/** One clip recording in the native engine: prepare, start, pause, finish, upload. */
class RecordingUseCase(private val psMgr: PSMgr) {
    /**
     * Stays 0 until a prepare call stores the id the engine returned, and every other method
     * passes this id. A second prepare replaces it, after which this object no longer reaches the
     * earlier recording.
     */
    var recordingId: Int = 0
        private set

    fun isStarted(): Boolean = psMgr.isRecordingStarted(recordingId)
    fun isPaused(): Boolean = psMgr.isRecordingPaused(recordingId)

    fun prepareRecording(video: Boolean, audio: Boolean) {
        // The last argument is false here and true in prepareScreenRecording, which also turns
        // video off.
        recordingId = psMgr.prepareRecording(video, audio, false)
    }

    fun prepareScreenRecording(audio: Boolean) {
        recordingId = psMgr.prepareRecording(false, audio, true)
    }

    /**
     * Both start methods make the same call; whether it records the camera or the screen was
     * settled when it was prepared.
     */
    fun startCameraRecording() = psMgr.startRecording(recordingId)
    fun startScreenRecording() = psMgr.startRecording(recordingId)
    fun pauseRecording() = psMgr.pauseRecording(recordingId)
    fun resumeRecording() = psMgr.resumeRecording(recordingId)
    fun finishRecording(keep: Boolean) = psMgr.finishRecording(recordingId, keep)
    fun retryUpload() = psMgr.uploadRecording(recordingId)
    fun release() = psMgr.releaseRecording(recordingId)
    fun startVideo() = psMgr.setVideo(recordingId, true, null)
    fun startVideo(cameraId: String) = psMgr.setVideo(recordingId, true, cameraId)
    fun stopVideo() = psMgr.setVideo(recordingId, false, null)
    fun startAudio() = psMgr.setAudio(recordingId, true)
    fun stopAudio() = psMgr.setAudio(recordingId, false)
}

/** App-side helpers of the recording screen: the live tab setting, failed uploads, process exit. */
class RecordingUtils(context: Context, private val psMgr: PSMgr) {
    private val prefs = context.getSharedPreferences("zclips", Context.MODE_PRIVATE)
    /**
     * Read once at construction and updated only by refresh and onUploadSuccess, so
     * canViewFailedUploads reflects the last of those reads.
     */
    private var failedUploads = psMgr.failedUploadCount()

    /**
     * When the key was never written, the live tab counts as enabled.
     */
    fun isLiveTabEnabled(): Boolean = prefs.getBoolean(KEY_LIVE_TAB, true)
    fun canViewFailedUploads(): Boolean = failedUploads > 0

    /** Uploads the failed recordings again, then counts those still failed. */
    fun refresh() {
        psMgr.retryFailedUploads()
        failedUploads = psMgr.failedUploadCount()
    }

    fun onUploadSuccess() {
        failedUploads = psMgr.failedUploadCount()
    }

    /**
     * Killing its own pid ends the app process at once, so no later lifecycle callbacks or pending
     * work run.
     */
    fun killProcess() = Process.killProcess(Process.myPid())

    companion object {
        const val KEY_LIVE_TAB = "live_tab_enabled"
    }
}

/** The device cameras: which one is selected, switching, and the listeners told of it. */
class CameraManager(context: Context) {
    /**
     * The double-bang throws NullPointerException at construction if the camera service is
     * unavailable.
     */
    private val system = context.getSystemService(android.hardware.camera2.CameraManager::class.java)!!
    /**
     * A copy-on-write list lets a listener add or remove itself during a notification, because
     * each loop walks a snapshot.
     */
    private val listeners = CopyOnWriteArrayList<CameraEventListener>()
    /**
     * The first id the system lists is selected at construction; with no cameras this is null.
     */
    private var cameraId: String? = system.cameraIdList.firstOrNull()

    fun addListener(listener: CameraEventListener) {
        listeners.addIfAbsent(listener)
    }

    fun removeListener(listener: CameraEventListener) {
        listeners.remove(listener)
    }

    /** The selected camera; null when the device has none. */
    fun selectedCameraId(): String? = cameraId

    /**
     * False when no camera is selected; otherwise the selected lens's facing is compared with
     * front.
     */
    fun isFrontCamera(): Boolean = cameraId?.let {
        system.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT
    } ?: false

    /** Selects the next camera: listeners hear of the switch before and of the new id after. */
    fun switchCamera() {
        val ids = system.cameraIdList
        // With zero or one camera there is nothing to switch to, and no listener is told anything.
        if (ids.size < 2) {
            return
        }
        // Wraps to the start: with ids 0, 1, 2 and 2 selected, (2 + 1) % 3 = 0 selects 0. If the
        // current id is null or not listed, indexOf gives -1 and (-1 + 1) selects the first id.
        val next = ids[(ids.indexOf(cameraId) + 1) % ids.size]
        // Listeners hear onBeforeSwitchCamera while cameraId still holds the old id.
        listeners.forEach { it.onBeforeSwitchCamera() }
        cameraId = next
        listeners.forEach { it.onCameraSelected(next) }
    }
}

/** Screen capture through MediaProjection: each captured frame goes to the share listener. */
class ProjectionManager(private val context: Context) {
    private var listener: ShareEventListener? = null
    private var projection: MediaProjection? = null
    private var display: VirtualDisplay? = null
    private var reader: ImageReader? = null
    /**
     * Projection stop callbacks and captured frames are delivered on the main thread through this
     * handler.
     */
    private val handler = Handler(Looper.getMainLooper())

    fun setShareListener(listener: ShareEventListener?) {
        this.listener = listener
    }

    fun startProjection(resultCode: Int, data: Intent?) {
        // A cancelled permission prompt or missing data returns without changing anything.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return
        }
        val manager = context.getSystemService(MediaProjectionManager::class.java)!!
        // If the projection cannot be obtained, through an exception or a null result, nothing is
        // stored and capture does not start.
        val started = runCatching { manager.getMediaProjection(resultCode, data) }.getOrNull() ?: return
        projection = started
        started.registerCallback(object : MediaProjection.Callback() {
            override fun onStop() {
                listener?.onShareStopped()
            }
        }, handler)
        val metrics = context.resources.displayMetrics
        // The reader matches the screen's pixel size in RGBA_8888 and holds at most two images.
        // acquireLatestImage skips older frames, and use closes each image after the listener
        // returns.
        val imageReader = ImageReader.newInstance(metrics.widthPixels, metrics.heightPixels, PixelFormat.RGBA_8888, 2)
        imageReader.setOnImageAvailableListener({ r ->
            r.acquireLatestImage()?.use { image ->
                listener?.onShareFrame(image.width, image.height, (image.timestamp / 1_000_000).toInt(), image.format, image.planes[0].buffer)
            }
        }, handler)
        reader = imageReader
        // The mirroring virtual display draws the screen into the reader's surface. Size and
        // density come from the display metrics read once above, so they stay fixed for this
        // projection.
        display = started.createVirtualDisplay("zclips", metrics.widthPixels, metrics.heightPixels, metrics.densityDpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.surface, null, handler)
    }

    /**
     * Releases in order: the display first, so no frames reach the reader, then the reader, then
     * the projection. Each field is null-checked and cleared, so calling this twice or before any
     * start does nothing extra.
     */
    fun stopProjection() {
        display?.release()
        display = null
        reader?.close()
        reader = null
        projection?.stop()
        projection = null
    }
}

object ActivityHelper {
    /** Keeps the screen on while set. */
    fun setWindowFlag(activity: Activity, on: Boolean) {
        if (on) {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }
}

/** Services that the host program registers by their interface. */
class ServiceLocator private constructor() {
    /**
     * Keyed by the exact Class passed to register, so registering the same class again replaces
     * the earlier service.
     */
    private val services = HashMap<Class<*>, Any>()

    fun <T : Any> register(type: Class<T>, service: T) {
        services[type] = service
    }

    /**
     * Returns null when nothing was registered under this exact class. A service registered under
     * its implementation class is not found by its interface.
     */
    fun <T : Any> get(type: Class<T>): T? = type.cast(services[type])

    companion object {
        // One instance, created eagerly, is shared by the whole process.
        private val instance = ServiceLocator()

        @JvmStatic
        fun get(): ServiceLocator = instance
    }
}
