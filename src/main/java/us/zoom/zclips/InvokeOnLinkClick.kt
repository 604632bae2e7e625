/*
 * Forwards each call unchanged to the stored no-argument link callback.
 */
package us.zoom.zclips

internal class InvokeOnLinkClick constructor(
    private val onLinkClick: Function0<Unit>,
) : Function0<Unit> {
    override fun invoke() {
        onLinkClick.invoke()
    }
}
