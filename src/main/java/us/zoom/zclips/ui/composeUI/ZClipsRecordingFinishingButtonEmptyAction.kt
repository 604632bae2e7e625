/*
 * Offers one shared no-argument action that does nothing when invoked.
 */
package us.zoom.zclips.ui.composeUI

internal object ZClipsRecordingFinishingButtonEmptyAction : () -> Unit {

    override fun invoke() {}

}
