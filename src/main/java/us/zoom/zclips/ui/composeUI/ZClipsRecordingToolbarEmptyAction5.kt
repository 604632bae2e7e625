/*
 * Stateless singleton function object whose invoke does nothing and returns Unit.
 */
package us.zoom.zclips.ui.composeUI

internal object ZClipsRecordingToolbarEmptyAction5 : () -> Unit {
    override fun invoke() = Unit
}
