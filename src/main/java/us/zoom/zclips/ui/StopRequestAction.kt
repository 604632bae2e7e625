/*
 * Relays a stop-button click to the view model's onStopRequested handler.
 */
package us.zoom.zclips.ui

/**
 * 停止按钮点击后的回调。
 */
class StopRequestAction(
    private val activity: ZClipsRecordingActivity
) : () -> Unit {
    override fun invoke() {
        activity.mViewModel.onStopRequested()
    }
}
