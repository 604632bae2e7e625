/*
 * Turns a confirm-button callback into a no-argument action that reports
 * RecordingDialogState(errorOccurs = true).
 */
package us.zoom.zclips.ui.composeUI

import us.zoom.proguard.RecordingDialogState

internal class ZClipsRecordingDialogConfirmError(
        private val onClickConfirmBtn: (state: RecordingDialogState) -> Unit
) : () -> Unit {

    override fun invoke() {
        onClickConfirmBtn.invoke(RecordingDialogState(errorOccurs = true))
    }

}
