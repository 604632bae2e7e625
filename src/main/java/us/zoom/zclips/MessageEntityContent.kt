/*
 * Captures one MessageEntity call (the message, whether replies show, and the two id-taking click
 * callbacks) so the entity can be recomposed later with the same inputs.
 */
package us.zoom.zclips

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import us.zoom.proguard.ChatMessage

internal class MessageEntityContent constructor(
    private val modifier: Modifier,
    private val message: ChatMessage,
    private val showReplies: Boolean,
    private val onLinkClick: Function1<String,Unit>,
    private val onEllipsisClick: Function1<String,Unit>,
    private val changedFlags: Int,
    private val defaultFlags: Int,
) : Function2<Composer,Int,Unit> {
    /**
     * The changed parameter goes unused; the stored changedFlags are ORed with 1 before the call,
     * while defaultFlags pass through unchanged.
     */
    override fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        MessageEntity(
            modifier = modifier,
            message = message,
            showReplies = showReplies,
            onLinkClick = onLinkClick,
            onEllipsisClick = onEllipsisClick,
            composer = composer,
            changed = changedFlags or 1,
            default = defaultFlags,
        )
    }
}
