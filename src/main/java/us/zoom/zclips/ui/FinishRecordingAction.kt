/*
 * Calls the activity's finishRecording directly, rather than going through the view model.
 */
package us.zoom.zclips.ui

/**
 * 点击“Finish”的回调方法
 */
class FinishRecordingAction(
    private val activity: ZClipsRecordingActivity
) : () -> Unit {
    override fun invoke() {
        activity.finishRecording()
    }
}
