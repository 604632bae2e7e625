/*
 * Supplies a RecordingExitingState with isUploading set to true. All other fields keep their
 * constructor defaults.
 */
package us.zoom.zclips.ui.composeUI

import us.zoom.proguard.RecordingExitingState

private object PreviewZClipsRecordingExitingLayerState : () -> RecordingExitingState {
    override fun invoke(): RecordingExitingState {
        return RecordingExitingState(isUploading = true)
    }
}
