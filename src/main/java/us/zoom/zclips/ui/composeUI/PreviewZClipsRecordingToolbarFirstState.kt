/*
 * Supplies a RecordingUiState with effect combining off, default audio enabled and countDownText
 * as an empty string. The other fields keep their defaults.
 */
package us.zoom.zclips.ui.composeUI

import us.zoom.proguard.RecordingUiState

private object PreviewZClipsRecordingToolbarFirstState : () -> RecordingUiState {
    override fun invoke(): RecordingUiState {
        return RecordingUiState(
            isDisplayEffectCombine = false,
            isEnableDefaultAudio = true,
            countDownText = ""
        )
    }
}
