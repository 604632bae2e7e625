/*
 * Renders one Material 3 Tab per RecordingTab, each inside its own Row. The tab whose list
 * position equals selectedIndex is marked selected, and a click reports that tab's position
 * together with the tab itself. Label color switches between the zm_v1_white and
 * zm_v1_white_alpha50 color resources depending on selection. Every label gets the same horizontal
 * padding and font size.
 */
package us.zoom.zclips.ui.composeUI

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import us.zoom.videomeetings.R
import us.zoom.zclips.ui.RecordingTab

internal class ZClipsRecordingScrollableTabRow(
    private val tabs: List<RecordingTab>,
    private val selectedIndex: Int,
    private val onClickTab: (index: Int, recordingTab: RecordingTab) -> Unit,
    private val tabPadding: Dp,
    private val tabFontSize: TextUnit
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // An empty list renders nothing. If selectedIndex is outside 0 until tabs.size, no tab
        // shows as selected.
        tabs.forEachIndexed { index, recordingTabItem ->
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // Selection is decided by position. With tabs A, B and C and selectedIndex 1, only
                // B gets selected = true.
                val isCurrentEntrySelected = index == selectedIndex
                // Colors are resolved before the click handler is remembered
                val selectedColor = colorResource(R.color.zm_v1_white)
                val unselectedColor = colorResource(R.color.zm_v1_white_alpha50)
                // Each onClick lambda captures its own iteration's index and tab, so a click on
                // the third tab reports index 2 together with that tab.
                Tab(
                    selected = isCurrentEntrySelected,
                    onClick = { onClickTab.invoke(index, recordingTabItem) },
                    selectedContentColor = selectedColor,
                    unselectedContentColor = unselectedColor
                ) {
                    // The title is looked up from the tab's string resource when composing, so it
                    // follows the current configuration.
                    Text(
                        text = stringResource(recordingTabItem.titleRes),
                        modifier = Modifier.padding(horizontal = tabPadding),
                        fontSize = tabFontSize
                    )
                }
            }
        }
    }

}
