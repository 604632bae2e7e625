/*
 * Wraps ZClipsRecordingFinishingButton, which takes no arguments, in a reusable composable
 * function object.
 */
package us.zoom.zclips.ui.composeUI

import androidx.compose.runtime.Composable

internal class ZClipsRecordingFinishingButtonContent : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        ZClipsRecordingFinishingButton()
    }

}
