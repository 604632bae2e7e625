/*
 * Calls the activity's leaveRecording directly; ZClipsRecordingSurface runs it after some dialog
 * actions.
 */
package us.zoom.zclips.ui

/**
 * 离开录制页面的回调。
 */
class LeaveScreenAction(
    private val activity: ZClipsRecordingActivity
) : () -> Unit {
    override fun invoke() {
        activity.leaveRecording()
    }
}
