/*
 * Function object whose every invoke just calls the supplied onClickCancelBtn callback.
 */
package us.zoom.zclips.ui.composeUI

internal class ZClipsRecordingToolbarCancelButtonAction(
    val onClickCancelBtn: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onClickCancelBtn()
    }
}
