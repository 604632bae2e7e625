/*
 * Pushes the target display rotation onto a camera view only when the view reports no rotation yet
 * or a different one, so unchanged values are not set again.
 */
package us.zoom.zclips.ui.composeUI

import us.zoom.common.ps.render.view.ZmPSCameraView

internal class PSCameraViewRotation(private val displayRotation: Int) : (ZmPSCameraView) -> Unit {
    override fun invoke(view: ZmPSCameraView) {
        val cur = view.currentDisplayRotation
        if (cur == null || displayRotation != cur) {
            view.setDisplayRotation(displayRotation)
        }
    }
}
