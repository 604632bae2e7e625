/*
 * An empty action: invoking it has no effect.
 */
package us.zoom.zclips.ui.composeUI

private object PreviewZClipsRecordingBottomButtonFirstAction : () -> Unit {
    override fun invoke() {
    }
}
