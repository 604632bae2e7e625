/*
 * Stores a modifier plus the state and click callbacks, and on invoke in composition passes all
 * three unchanged to ZClipsRecordingScrollableTab.
 */
package us.zoom.zclips.ui.composeUI

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import us.zoom.proguard.ZClipsRecordingUIState
import us.zoom.zclips.ui.RecordingTab

internal class ZClipsRecordingScrollableTabWrapper(
    val modifier: Modifier,
    val onGetUIState: () -> ZClipsRecordingUIState,
    val onClickTab: (index: Int, tab: RecordingTab) -> Unit,
) {
    @Composable
    operator fun invoke() {
        // No state is read here; onGetUIState is forwarded, not called.
        ZClipsRecordingScrollableTab(
            modifier = modifier,
            onGetUIState = onGetUIState,
            onClickTab = onClickTab,
        )
    }
}
