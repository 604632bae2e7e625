/*
 * Relays the start/stop toggle click to the view model's onClickToggleRecording handler.
 */
package us.zoom.zclips.ui

/**
 * 点击“开始/停止录制”的回调方法
 */
class ToggleRecordingAction(
    private val activity: ZClipsRecordingActivity
) : () -> Unit {
    override fun invoke() {
        activity.mViewModel.onClickToggleRecording()
    }
}
