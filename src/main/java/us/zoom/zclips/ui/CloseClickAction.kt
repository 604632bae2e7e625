/*
 * Relays a close-button click to the view model's onClickClose handler.
 */
package us.zoom.zclips.ui

/**
 * 点击关闭按钮的回调
 */
class CloseClickAction(
    private val activity: ZClipsRecordingActivity
) : () -> Unit {
    override fun invoke() {
        activity.mViewModel.onClickClose()
    }
}
