/*
 * Ellipsis handler for the label preview; clicking it does nothing.
 */
package us.zoom.zclips

internal class PreviewMessageActionLabelEllipsisClick : Function0<Unit> {
    override fun invoke() {
    }
}
