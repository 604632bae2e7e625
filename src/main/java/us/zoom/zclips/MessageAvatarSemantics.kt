/*
 * Semantics block that gives the avatar node a fixed test tag and uses the captured name as its
 * content description, so accessibility services announce that name.
 */
package us.zoom.zclips

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.testTag

internal class MessageAvatarSemantics constructor(
    private val name: String,
) : Function1<SemanticsPropertyReceiver,Unit> {
    override fun invoke(
        `$this$semantics`: SemanticsPropertyReceiver,
    ) {
        `$this$semantics`.testTag = "MessageAvatar"
        `$this$semantics`.contentDescription = name
    }
}
