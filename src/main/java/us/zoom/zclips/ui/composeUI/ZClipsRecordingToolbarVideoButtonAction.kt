/*
 * Function object whose every invoke just calls the supplied onClickVideoBtn callback.
 */
package us.zoom.zclips.ui.composeUI

internal class ZClipsRecordingToolbarVideoButtonAction(
    val onClickVideoBtn: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onClickVideoBtn()
    }
}
