/*
 * Exposes a State as a getter, so callers read the latest tab UI state when they call it, not when
 * it is created.
 */
package us.zoom.zclips.ui

import androidx.compose.runtime.State
import us.zoom.proguard.ZClipsRecordingUIState

/**
 * 获取 Tab 页面状态的回调
 */
class TabStateAction(
    private val tabState: State<ZClipsRecordingUIState>
) : () -> ZClipsRecordingUIState {
    override fun invoke(): ZClipsRecordingUIState {
        return tabState.value
    }
}
