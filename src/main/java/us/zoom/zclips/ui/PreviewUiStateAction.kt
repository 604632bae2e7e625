/*
 * Hands out a MutableState's value as a getter and reads it again on each call, so later writes
 * are seen.
 */
package us.zoom.zclips.ui

import androidx.compose.runtime.MutableState
import us.zoom.proguard.RecordingMainState

internal class PreviewUiStateAction(private val uiState: MutableState<RecordingMainState>) :
    () -> RecordingMainState {
    override fun invoke(): RecordingMainState {
        return uiState.value
    }
}
