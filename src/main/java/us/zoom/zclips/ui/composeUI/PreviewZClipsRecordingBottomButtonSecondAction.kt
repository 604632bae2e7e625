/*
 * An empty action: invoking it has no effect.
 */
package us.zoom.zclips.ui.composeUI

private object PreviewZClipsRecordingBottomButtonSecondAction : () -> Unit {
    override fun invoke() {
    }
}
