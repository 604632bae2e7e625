/*
 * Forwards each call straight to the wrapped onClick callback.
 */
package us.zoom.zclips.ui.composeUI

internal class CountDownRecordingButtonClick(private val onClick: () -> Unit) : () -> Unit {
    override fun invoke() {
        onClick()
    }
}
