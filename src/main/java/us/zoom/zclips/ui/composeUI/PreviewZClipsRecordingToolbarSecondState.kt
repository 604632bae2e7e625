/*
 * Supplies a RecordingUiState with close audio and default audio both disabled and countDownText
 * set to "3". The other fields keep their defaults.
 */
package us.zoom.zclips.ui.composeUI

import us.zoom.proguard.RecordingUiState

private object PreviewZClipsRecordingToolbarSecondState : () -> RecordingUiState {
    override fun invoke(): RecordingUiState {
        return RecordingUiState(
            isEnableCloseAudio = false,
            isEnableDefaultAudio = false,
            countDownText = "3"
        )
    }
}
