/*
 * Flips a shared show-replies flag whenever it is invoked with a string.
 */
package us.zoom.zclips.ui.composeUI

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda
import us.zoom.zclips.getShowReplies
import us.zoom.zclips.setShowReplies

internal class ShowRepliesToggleAction(
    internal val showRepliesState: MutableState<Boolean>
) : Lambda<Unit>(1), (String) -> Unit {

    override fun invoke(string: String) {
        val state = showRepliesState
        // Reads the current value through getShowReplies and writes its negation back to the same
        // state through setShowReplies.
        setShowReplies(state, !getShowReplies(state))
    }
}
