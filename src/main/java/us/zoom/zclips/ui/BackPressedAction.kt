/*
 * Forwards the system back event to the view model's onBackPressed handler.
 */
package us.zoom.zclips.ui

/**
 * 系统 back 事件回调方法体
 */
class BackPressedAction(
    private val activity: ZClipsRecordingActivity
) : () -> Unit {
    override fun invoke() {
        activity.mViewModel.onBackPressed()
    }
}
