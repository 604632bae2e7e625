/*
 * Receives a tab index and a RecordingTab and ignores both.
 */
package us.zoom.zclips.ui.composeUI

import us.zoom.zclips.ui.RecordingTab

private object PreviewZClipsRecordingScrollableTabOnSelect :
    (Int, RecordingTab) -> Unit {
    override fun invoke(p1: Int, p2: RecordingTab) {
    }
}
