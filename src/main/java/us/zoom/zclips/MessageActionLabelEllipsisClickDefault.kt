/*
 * Empty click handler: calling it does nothing and returns Unit.
 */
package us.zoom.zclips

internal class MessageActionLabelEllipsisClickDefault : Function0<Unit> {
    override fun invoke() {
    }
}
