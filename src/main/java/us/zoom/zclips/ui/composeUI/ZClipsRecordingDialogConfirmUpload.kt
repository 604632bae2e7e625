/*
 * Turns a confirm-button callback into a no-argument action that reports
 * RecordingDialogState(uploadVideo = true).
 */
package us.zoom.zclips.ui.composeUI

import us.zoom.proguard.RecordingDialogState

internal class ZClipsRecordingDialogConfirmUpload(
        private val onClickConfirmBtn: (state: RecordingDialogState) -> Unit
) : () -> Unit {

    override fun invoke() {
        onClickConfirmBtn.invoke(RecordingDialogState(uploadVideo = true))
    }

}
