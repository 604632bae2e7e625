package us.zoom.zclips.data

import android.content.Context
import com.spayee.applicationlevel.ApplicationLevel
import us.zoom.common.ps.jnibridge.PSCallback
import us.zoom.common.ps.jnibridge.PSMgr
import us.zoom.proguard.CameraManager
import us.zoom.proguard.ProjectionManager
import us.zoom.proguard.RecordingUseCase
import us.zoom.proguard.RecordingUtils

/** The clips module's entry: it holds the dependency container of the recording screen. */
class ZClipsServiceImpl private constructor() {
    private var container: ZClipsDiContainer? = null

    val zclipsDiContainer: ZClipsDiContainer
        get() = container ?: ZClipsDiContainer(ApplicationLevel.getInstance()).also { container = it }

    /** Drops the container, so the next recording screen starts with a fresh engine. */
    inner class CleanupHandler {
        fun cleanUp() {
            container = null
        }
    }

    /** The recording engine and the managers that the recording screen uses, made on first use. */
    inner class ZClipsDiContainer(context: Context) {
        val psCallback = PSCallback()
        val psMgr = PSMgr(context, psCallback)
        val projectionMgr = ProjectionManager(context)
        val cameraMgr = CameraManager(context)
        val utils = RecordingUtils(context, psMgr)
        val recordingUseCase = RecordingUseCase(psMgr)
        private val cleanupHandler = CleanupHandler()

        fun getCleanupHandler(): CleanupHandler = cleanupHandler
    }

    companion object {
        private val instance = ZClipsServiceImpl()

        @JvmStatic
        fun getInstance(): ZClipsServiceImpl = instance
    }
}
