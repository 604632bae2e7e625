/*
 * Forwards each call unchanged to the stored no-argument ellipsis callback.
 */
package us.zoom.zclips

internal class InvokeOnEllipsisClick constructor(
    private val onEllipsisClick: Function0<Unit>,
) : Function0<Unit> {
    override fun invoke() {
        onEllipsisClick.invoke()
    }
}
