/*
 * Relays a refresh-button click to the view model's onClickRefresh handler.
 */
package us.zoom.zclips.ui

/**
 * 点击刷新按钮后的回调。
 */
class RefreshClickAction(
    private val activity: ZClipsRecordingActivity
) : () -> Unit {
    override fun invoke() {
        activity.mViewModel.onClickRefresh()
    }
}
