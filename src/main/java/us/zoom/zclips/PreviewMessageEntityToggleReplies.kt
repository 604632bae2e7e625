/*
 * Entity preview click handler that flips the shared showReplies state, reading the ref's current
 * message each time it compares ids.
 */
package us.zoom.zclips

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref
import us.zoom.proguard.ChatMessage

internal class PreviewMessageEntityToggleReplies constructor(
    private val message: Ref.ObjectRef<ChatMessage>,
    private val showReplies: MutableState<Boolean>,
) : Function1<String,Unit> {
    override fun invoke(it: String) {
        // Toggles the replies only when the top-level preview message is clicked
        if ((it == message.element.id)) {
            // Writes the negation of the current value, so true becomes false and a second
            // matching click restores true.
            setShowReplies(
                showReplies,
                !getShowReplies(showReplies),
            )
        }
    }
}
