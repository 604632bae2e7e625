/*
 * Empty link handler: calling it does nothing and returns Unit.
 */
package us.zoom.zclips

internal class MessageActionLabelLinkClickDefault : Function0<Unit> {
    override fun invoke() {
    }
}
