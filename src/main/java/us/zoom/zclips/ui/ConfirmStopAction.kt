/*
 * Relays the stop confirmation to the view model's onConfirmStopRequested handler.
 */
package us.zoom.zclips.ui

/**
 * 确认停止后的回调。
 */
class ConfirmStopAction(
    private val activity: ZClipsRecordingActivity
) : () -> Unit {
    override fun invoke() {
        activity.mViewModel.onConfirmStopRequested()
    }
}
