/*
 * Turns a confirm-button callback into a no-argument action that reports
 * RecordingDialogState(discardVideo = true).
 */
package us.zoom.zclips.ui.composeUI

import us.zoom.proguard.RecordingDialogState

internal class ZClipsRecordingDialogConfirmDiscard(
    private val onClickConfirmBtn: (state: RecordingDialogState) -> Unit
) : () -> Unit {

    override fun invoke() {
        onClickConfirmBtn.invoke(RecordingDialogState(discardVideo = true))
    }

}
