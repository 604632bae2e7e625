/*
 * Function object whose every invoke just calls the supplied onClickSwitchCameraBtn callback.
 */
package us.zoom.zclips.ui.composeUI

internal class ZClipsRecordingToolbarSwitchCameraButtonAction(
    val onClickSwitchCameraBtn: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onClickSwitchCameraBtn()
    }
}
