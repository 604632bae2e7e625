/*
 * Renders the PreviewZClipsRecordingFinishingButton composable when invoked.
 */
package us.zoom.zclips.ui.composeUI

import androidx.compose.runtime.Composable

private class PreviewZClipsRecordingFinishingButtonContent {
    @Composable
    operator fun invoke() {
        PreviewZClipsRecordingFinishingButton()
    }
}
