package us.zoom.zclips.ui.composeUI

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import us.zoom.proguard.ZClipsRecordingUIState
import us.zoom.zclips.ui.RecordingTab

/**
 * Holds the settings for the tab strip. UI state is read through onGetUIState when composed, not
 * stored here.
 */
internal class ZClipsRecordingScrollableTabContent(
    val onGetUIState: () -> ZClipsRecordingUIState,
    val modifier: Modifier,
    val tabPadding: Dp,
    val tabFontSize: TextUnit,
    val onClickTab: (index: Int, tab: RecordingTab) -> Unit,
) {
    @Composable
    operator fun invoke() {
        // Reads the state on every composition, so the tabs and selection always match the latest
        // state.
        val uiState = onGetUIState()
        val tabs = uiState.tabs
        val selectedIndex = uiState.selectedIndex
        // Plain tab labels, used to measure the total width of the tabs.
        tabs.forEach { tab ->
            Text(
                text = stringResource(tab.titleRes),
                modifier = Modifier.padding(horizontal = tabPadding),
                fontSize = tabFontSize,
            )
        }
        // With no indicator or divider, transparent colors and zero edge padding, the row adds no
        // width or drawing beyond its tabs.
        ScrollableTabRow(
            selectedTabIndex = selectedIndex,
            modifier = modifier.fillMaxWidth(),
            containerColor = Color.Transparent,
            contentColor = Color.Transparent,
            edgePadding = 0.dp,
            indicator = {},
            divider = {},
            tabs = {
                tabs.forEachIndexed { index, tab ->
                    Tab(
                        selected = index == selectedIndex,
                        onClick = { onClickTab(index, tab) },
                        text = {
                            Text(
                                text = stringResource(tab.titleRes),
                                modifier = Modifier.padding(horizontal = tabPadding),
                                fontSize = tabFontSize,
                            )
                        },
                    )
                }
            },
        )
    }
}
