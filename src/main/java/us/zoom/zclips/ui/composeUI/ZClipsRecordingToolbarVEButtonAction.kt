/*
 * Function object whose every invoke just calls the supplied onClickVEBtn callback.
 */
package us.zoom.zclips.ui.composeUI

internal class ZClipsRecordingToolbarVEButtonAction(
    val onClickVEBtn: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onClickVEBtn()
    }
}
