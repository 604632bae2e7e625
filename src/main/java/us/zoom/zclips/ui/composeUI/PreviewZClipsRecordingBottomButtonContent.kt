/*
 * Renders the PreviewZClipsRecordingBottomButton composable when invoked.
 */
package us.zoom.zclips.ui.composeUI

import androidx.compose.runtime.Composable

private class PreviewZClipsRecordingBottomButtonContent {
    @Composable
    operator fun invoke() {
        PreviewZClipsRecordingBottomButton()
    }
}
