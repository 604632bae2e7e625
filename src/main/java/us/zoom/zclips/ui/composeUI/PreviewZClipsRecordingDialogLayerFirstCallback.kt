/*
 * Accepts a RecordingDialogState and ignores it, so it does nothing.
 */
package us.zoom.zclips.ui.composeUI

import us.zoom.proguard.RecordingDialogState

private object PreviewZClipsRecordingDialogLayerFirstCallback : (RecordingDialogState) -> Unit {
    override fun invoke(it: RecordingDialogState) {
    }
}
