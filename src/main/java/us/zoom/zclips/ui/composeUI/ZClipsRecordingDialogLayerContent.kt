/*
 * Wraps ZClipsRecordingDialogLayer in a composable function object. The modifier, the state getter
 * and both button callbacks are captured at construction and passed on unchanged whenever the
 * content is composed.
 */
package us.zoom.zclips.ui.composeUI

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import us.zoom.proguard.RecordingDialogState

internal class ZClipsRecordingDialogLayerContent(
    private val modifier: Modifier,
    private val onGetUIState: () -> RecordingDialogState,
    private val onClickConfirmBtn: (state: RecordingDialogState) -> Unit,
    private val onClickDismissBtn: (state: RecordingDialogState) -> Unit
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // onGetUIState is forwarded as a function and not called here, so building this object
        // reads no state.
        ZClipsRecordingDialogLayer(
            modifier = modifier,
            onGetUIState = onGetUIState,
            onClickConfirmBtn = onClickConfirmBtn,
            onClickDismissBtn = onClickDismissBtn
        )
    }

}
