/*
 * Builds a ZClipsRecordingUIState from the captured tabs with selectedIndex fixed at 0. An empty
 * list still yields index 0.
 */
package us.zoom.zclips.ui.composeUI

import us.zoom.proguard.ZClipsRecordingUIState
import us.zoom.zclips.ui.RecordingTab

private class PreviewZClipsRecordingScrollableTabState(private val tabs: List<RecordingTab>) :
    () -> ZClipsRecordingUIState {
    override fun invoke(): ZClipsRecordingUIState {
        return ZClipsRecordingUIState(tabs = tabs, selectedIndex = 0)
    }
}
