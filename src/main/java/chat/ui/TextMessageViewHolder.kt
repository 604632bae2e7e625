/*
 * Binds a text message to a row with sender, message body and time, with colors set once from the
 * design tokens when the holder is created. Only messages of type TEXT are formatted through the
 * span renderer; any other type shows a fixed notice instead.
 */
package chat.ui

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import app.span.SpanRenderer
import dyte.uikit.ChatViewIds
import dyte.uikit.getDesignTokens
import model.MessageType
import model.TextMessage
import theme.DesignTokens
import theme.SpanConfig

class TextMessageViewHolder(itemView: View) :
    MessageViewHolder<TextMessage>(itemView) {
    private val senderNameView: TextView =
        itemView.findViewById<TextView>(ChatViewIds.chat_message_text_view_sender_name)!!
    private val messageView: TextView =
        itemView.findViewById<TextView>(ChatViewIds.chat_message_text_view)!!
    private val timeView: TextView =
        itemView.findViewById<TextView>(ChatViewIds.chat_message_text_view_time)!!

    /** Formats a message's text; a link in it opens in the app that views such links. */
    private val spanRenderer = SpanRenderer(SpanConfig(itemView.context)) { view, url ->
        view.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    init {
        applyDesignTokens(getDesignTokens())
    }

    fun applyDesignTokens(designTokens: DesignTokens) {
        senderNameView.setTextColor(
            designTokens.colors.text.onBackground.highlight
        )
        timeView.setTextColor(
            designTokens.colors.text.onBackground.secondary
        )
        messageView.setTextColor(
            designTokens.colors.text.onBackground.primary
        )
    }

    override fun bind(message: TextMessage) {
        senderNameView.text = message.senderName
        // Both branches set the body, so a recycled row never keeps the text of the message it
        // showed before.
        if (message.type == MessageType.TEXT) spanRenderer.setText(messageView, message.text)
        else messageView.text = "Message type not supported yet"
        timeView.text = message.time
    }
}
