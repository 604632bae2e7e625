/*
 * Renders the PreviewZClipsRecordingDialogLayer composable when invoked.
 */
package us.zoom.zclips.ui.composeUI

import androidx.compose.runtime.Composable

private class PreviewZClipsRecordingDialogLayerContent {
    @Composable
    operator fun invoke() {
        PreviewZClipsRecordingDialogLayer()
    }
}
