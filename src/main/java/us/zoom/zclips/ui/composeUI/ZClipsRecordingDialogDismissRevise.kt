/*
 * Turns a dismiss-button callback into a no-argument action that reports
 * RecordingDialogState(reviseAtText = true).
 */
package us.zoom.zclips.ui.composeUI

import us.zoom.proguard.RecordingDialogState

internal class ZClipsRecordingDialogDismissRevise(
    private val onClickDismissBtn: (state: RecordingDialogState) -> Unit
) : () -> Unit {

    override fun invoke() {
        onClickDismissBtn.invoke(RecordingDialogState(reviseAtText = true))
    }

}
