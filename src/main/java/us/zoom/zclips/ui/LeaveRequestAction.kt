/*
 * Relays a leave request to the view model's onLeaveRequested handler.
 */
package us.zoom.zclips.ui

/**
 * 请求离开后的回调。
 */
class LeaveRequestAction(
    private val activity: ZClipsRecordingActivity
) : () -> Unit {
    override fun invoke() {
        activity.mViewModel.onLeaveRequested()
    }
}
