/*
 * Composable wrapper that renders the activity's PreviewMainScreen when invoked in composition.
 */
package us.zoom.zclips.ui

import androidx.compose.runtime.Composable

internal class PreviewMainScreenRecompose(private val activity: ZClipsRecordingActivity) {
    @Composable
    operator fun invoke() {
        activity.PreviewMainScreen()
    }
}
