/*
 * Function object whose every invoke just calls the supplied onClickPauseBtn callback.
 */
package us.zoom.zclips.ui.composeUI

internal class ZClipsRecordingToolbarPauseButtonAction(
    val onClickPauseBtn: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onClickPauseBtn()
    }
}
