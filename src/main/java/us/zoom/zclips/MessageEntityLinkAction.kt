/*
 * Binds the link callback to one message, passing that message's id on every call.
 */
package us.zoom.zclips

import us.zoom.proguard.ChatMessage

internal class MessageEntityLinkAction constructor(
    private val onLinkClick: Function1<String,Unit>,
    private val message: ChatMessage,
) : Function0<Unit> {
    override fun invoke() {
        (onLinkClick(message.id))
    }
}
