/*
 * Supplies a RecordingDialogState with only inSavingUploadingFileVisible set to true. Every other
 * field keeps its constructor default.
 */
package us.zoom.zclips.ui.composeUI

import us.zoom.proguard.RecordingDialogState

private object PreviewZClipsRecordingDialogLayerState : () -> RecordingDialogState {
    override fun invoke(): RecordingDialogState {
        return RecordingDialogState(inSavingUploadingFileVisible = true)
    }
}
