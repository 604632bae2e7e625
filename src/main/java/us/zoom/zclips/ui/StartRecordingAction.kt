/*
 * Relays the start-recording click to the view model's onClickStartRecording handler.
 */
package us.zoom.zclips.ui

/**
 * 点击“开始录制”的回调方法
 */
class StartRecordingAction(
    private val activity: ZClipsRecordingActivity
) : () -> Unit {
    override fun invoke() {
        activity.mViewModel.onClickStartRecording()
    }
}
