/*
 * Function object whose every invoke just calls the supplied onClickRecordingBtn callback.
 */
package us.zoom.zclips.ui.composeUI

internal class ZClipsRecordingToolbarRecordingButtonAction(
    val onClickRecordingBtn: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onClickRecordingBtn()
    }
}
