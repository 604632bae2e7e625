/*
 * Renders the PreviewZClipsRecordingExitingLayer composable when invoked.
 */
package us.zoom.zclips.ui.composeUI

import androidx.compose.runtime.Composable

private class PreviewZClipsRecordingExitingLayerContent {
    @Composable
    operator fun invoke() {
        PreviewZClipsRecordingExitingLayer()
    }
}
