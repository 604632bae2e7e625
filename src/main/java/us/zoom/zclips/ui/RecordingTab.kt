/*
 * Lists the recording screen's tabs in display order, each with its title string.
 */
package us.zoom.zclips.ui

import androidx.annotation.StringRes
import us.zoom.videomeetings.R

enum class RecordingTab(@StringRes val titleRes: Int) {
    ClipTab(R.string.zm_clips_tab_clip),
    LiveTab(R.string.zm_clips_tab_live),
    RecordTab(R.string.zm_clips_tab_record),
}
