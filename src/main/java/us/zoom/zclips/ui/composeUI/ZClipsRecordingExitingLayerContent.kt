/*
 * Wraps ZClipsRecordingExitingLayer in a composable function object. The modifier and the state
 * getter are captured once, and the getter is forwarded without being called.
 */
package us.zoom.zclips.ui.composeUI

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import us.zoom.proguard.RecordingExitingState

internal class ZClipsRecordingExitingLayerContent(
    private val modifier: Modifier,
    private val onGetUIState: () -> RecordingExitingState
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        ZClipsRecordingExitingLayer(
            modifier = modifier,
            onGetUIState = onGetUIState
        )
    }

}
