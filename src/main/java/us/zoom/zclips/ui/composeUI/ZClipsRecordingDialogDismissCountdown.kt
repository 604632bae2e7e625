/*
 * Turns a dismiss-button callback into a no-argument action that reports
 * RecordingDialogState(countdown = true).
 */
package us.zoom.zclips.ui.composeUI

import us.zoom.proguard.RecordingDialogState

internal class ZClipsRecordingDialogDismissCountdown(
    private val onClickDismissBtn: (state: RecordingDialogState) -> Unit
) : () -> Unit {

    override fun invoke() {
        onClickDismissBtn.invoke(RecordingDialogState(countdown = true))
    }

}
