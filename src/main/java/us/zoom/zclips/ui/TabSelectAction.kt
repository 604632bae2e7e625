/*
 * Forwards the selected tab to the view model's onTabSelected; only the tab is passed on.
 */
package us.zoom.zclips.ui

/**
 * 选择指定 Tab 的回调。
 */
class TabSelectAction(
    private val activity: ZClipsRecordingActivity
) : (Int, RecordingTab) -> Unit {
    override fun invoke(index: Int, tab: RecordingTab) {
        activity.mViewModel.onTabSelected(tab)
    }
}
