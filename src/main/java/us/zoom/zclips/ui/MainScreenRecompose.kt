/*
 * Keeps a modifier and a state getter, and renders the activity's MainScreen with them when
 * invoked in composition. MainScreen reads the state only when it calls the getter.
 */
package us.zoom.zclips.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import us.zoom.proguard.RecordingMainState

internal class MainScreenRecompose(
    private val activity: ZClipsRecordingActivity,
    private val modifier: Modifier,
    private val onGetUIState: () -> RecordingMainState
) {
    @Composable
    operator fun invoke() {
        activity.MainScreen(modifier = modifier, onGetUIState = onGetUIState)
    }
}
