/*
 * Draws a horizontally scrolling row of recording tabs from the state onGetUIState returns, and
 * reports each tap through onClickTab with that tab's index and value. One plain Text per tab is
 * emitted before the row, so the row is the last child. A parent laid out by
 * ZClipsRecordingScrollableTabLayoutPolicy therefore sums the Texts' widths and places only the
 * row, no wider than that sum. With no indicator, divider, edge padding or container color,
 * selection shows only through the label color.
 */
package us.zoom.zclips.ui.composeUI

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import us.zoom.proguard.ZClipsRecordingUIState
import us.zoom.videomeetings.R
import us.zoom.zclips.ui.RecordingTab

/**
 * tabPadding is added to each label's horizontal padding in both the measuring Texts and the real
 * Tabs, which keeps the two the same width.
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
        // State is read once per composition, so tabs and selectedIndex come from the same
        // snapshot.
        val uiState = onGetUIState()
        val tabs = uiState.tabs
        val selectedIndex = uiState.selectedIndex
        // Plain tab labels, used to measure the total width of the tabs. Each is as wide as its Tab:
        // the Tab's own 16 dp text padding around it, and at least the row's 90 dp minimum tab width.
        tabs.forEach { tab ->
            Text(
                text = stringResource(tab.titleRes),
                modifier = Modifier.widthIn(min = 90.dp).padding(horizontal = tabPadding + 16.dp),
                fontSize = tabFontSize,
            )
        }
        // Both row content colors are transparent, so label colors come only from each Tab's
        // selected and unselected color resources.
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
                        selectedContentColor = colorResource(R.color.zm_v1_white),
                        unselectedContentColor = colorResource(R.color.zm_v1_white_alpha50),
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
