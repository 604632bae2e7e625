/*
 * Exposes the toolbar State as a getter that returns its current value each time it is called.
 */
package us.zoom.zclips.ui

import androidx.compose.runtime.State
import us.zoom.proguard.RecordingUiState

/**
 * 获取 toolbar 状态的回调。
 */
class ToolbarStateAction(
    private val toolbarState: State<RecordingUiState>
) : () -> RecordingUiState {
    override fun invoke(): RecordingUiState {
        return toolbarState.value
    }
}
