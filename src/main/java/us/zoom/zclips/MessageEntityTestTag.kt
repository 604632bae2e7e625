/*
 * Semantics block that tags the entity node with the fixed test tag MessageEntity, so UI tests can
 * look it up.
 */
package us.zoom.zclips

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.testTag

internal class MessageEntityTestTag : Function1<SemanticsPropertyReceiver,Unit> {
    override fun invoke(
        `$this$semantics`: SemanticsPropertyReceiver,
    ) {
        `$this$semantics`.testTag = "MessageEntity"
    }
}
