/*
 * Function object whose every invoke just calls the supplied onClickAudioBtn callback.
 */
package us.zoom.zclips.ui.composeUI

internal class ZClipsRecordingToolbarAudioButtonAction(
    val onClickAudioBtn: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onClickAudioBtn()
    }
}
