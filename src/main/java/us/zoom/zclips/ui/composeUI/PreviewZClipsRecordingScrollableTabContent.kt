/*
 * Renders the PreviewZClipsRecordingScrollableTab composable when invoked.
 */
package us.zoom.zclips.ui.composeUI

import androidx.compose.runtime.Composable

private class PreviewZClipsRecordingScrollableTabContent {
    @Composable
    operator fun invoke() {
        PreviewZClipsRecordingScrollableTab()
    }
}
