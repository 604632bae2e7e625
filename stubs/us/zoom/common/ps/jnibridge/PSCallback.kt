// Stand-in for the native PS engine's callback bridge (us.zoom.common.ps.jnibridge.PSCallback):
// it keeps the observers and hands them the engine's events.
package us.zoom.common.ps.jnibridge

import java.util.concurrent.CopyOnWriteArrayList
import us.zoom.proguard.PsEventListener

class PSCallback {
    private val listeners = CopyOnWriteArrayList<PsEventListener>()

    fun observe(listener: PsEventListener) {
        listeners.addIfAbsent(listener)
    }

    fun unobserve(listener: PsEventListener) {
        listeners.remove(listener)
    }

    fun dispatchUploadFinished(recordingId: Int, result: Int, code: Int) {
        listeners.forEach { it.OnAsyncRecordingUploadFinished(recordingId, result, code) }
    }
}
