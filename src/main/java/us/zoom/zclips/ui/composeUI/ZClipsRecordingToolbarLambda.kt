/*
 * Holds every argument of ZClipsRecordingToolbar so the toolbar can be called later with only a
 * Composer. The arguments are a modifier, a supplier of RecordingUiState, seven button callbacks
 * and two flag values.
 */
package us.zoom.zclips.ui.composeUI

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import kotlin.jvm.internal.Lambda
import us.zoom.proguard.RecordingUiState

internal class ZClipsRecordingToolbarLambda(
    internal val modifier: Modifier?,
    internal val onGetUIState: () -> RecordingUiState,
    internal val onClickAudioBtn: () -> Unit,
    internal val onClickVEBtn: () -> Unit,
    internal val onClickRecordingBtn: () -> Unit,
    internal val onClickVideoBtn: () -> Unit,
    internal val onClickSwitchCameraBtn: () -> Unit,
    internal val onClickPauseBtn: () -> Unit,
    internal val onClickCancelBtn: () -> Unit,
    internal val changed: Int,
    internal val default: Int
) : Lambda<Unit>(2), (Composer, Int) -> Unit {

    override fun invoke(composer: Composer, n: Int) {
        // Arguments go in the same order as the fields. Only changed is altered: its lowest bit is
        // set, so 0x30 becomes 0x31.
        ZClipsRecordingToolbar(
            modifier, onGetUIState, onClickAudioBtn, onClickVEBtn, onClickRecordingBtn,
            onClickVideoBtn, onClickSwitchCameraBtn, onClickPauseBtn, onClickCancelBtn, composer, changed or 1,
            default
        )
    }
}
