/*
 * Ignores the id it receives and forwards the bound reply's id to the ellipsis callback.
 */
package us.zoom.zclips

import us.zoom.proguard.ChatMessage

internal class ReplyEllipsisClick constructor(
    private val onEllipsisClick: Function1<String,Unit>,
    private val reply: ChatMessage,
) : Function1<String,Unit> {
    override fun invoke(it: String) {
        (onEllipsisClick(reply.id))
    }
}
