/*
 * Captures a modifier, a display rotation, a corner radius and the enableAx flag. When invoked
 * inside composition, it renders PSCameraView with those values.
 */
package us.zoom.zclips.ui.composeUI

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

private class PSCameraViewContent(
    private val modifier: Modifier,
    private val displayRotation: Int,
    private val roundCornerRadius: Float,
    private val enableAx: Boolean
) {
    @Composable
    operator fun invoke() {
        PSCameraView(
            modifier = modifier,
            displayRotation = displayRotation,
            roundCornerRadius = roundCornerRadius,
            enableAx = enableAx
        )
    }
}
