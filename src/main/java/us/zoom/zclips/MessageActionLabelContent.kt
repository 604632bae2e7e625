/*
 * Captures the arguments of one MessageActionLabel call so the label can be composed again later
 * with the same modifier, time, callbacks and default flags.
 */
package us.zoom.zclips

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

internal class MessageActionLabelContent constructor(
    private val modifier: Modifier,
    private val time: Long,
    private val onLinkClick: Function0<Unit>,
    private val onEllipsisClick: Function0<Unit>,
    private val changedFlags: Int,
    private val defaultFlags: Int,
) : Function2<Composer,Int,Unit> {
    /**
     * The changed argument is ignored, and the stored flags get their lowest bit set before the
     * call, so 4 becomes 5 and 5 stays 5.
     */
    override fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        MessageActionLabel(
            modifier = modifier,
            time = time,
            onLinkClick = onLinkClick,
            onEllipsisClick = onEllipsisClick,
            composer = composer,
            changed = changedFlags or 1,
            default = defaultFlags,
        )
    }
}
