/*
 * Holds a modifier and composable content, and when invoked in composition hands both unchanged to
 * ZClipsRecordingScrollableTabLayout.
 */
package us.zoom.zclips.ui.composeUI

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class ZClipsRecordingScrollableTabLayoutWrapper(
    val modifier: Modifier,
    val content: @Composable () -> Unit,
) {
    @Composable
    operator fun invoke() {
        ZClipsRecordingScrollableTabLayout(
            modifier = modifier,
            content = content
        )
    }
}
