/*
 * Holds a countdown label, an enabled flag and a click callback, and when invoked during
 * composition it renders CountDownRecordingButton with exactly those values.
 */
package us.zoom.zclips.ui.composeUI

import androidx.compose.runtime.Composable

private class CountDownRecordingButtonContent(
    private val countDownTxt: String,
    private val enabled: Boolean,
    private val onClick: () -> Unit
) {
    @Composable
    operator fun invoke() {
        CountDownRecordingButton(
            countDownTxt = countDownTxt,
            enabled = enabled,
            onClick = onClick
        )
    }
}
