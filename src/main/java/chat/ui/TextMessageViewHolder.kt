package chat.ui

import android.view.View
import android.widget.TextView
import dyte.uikit.ChatViewIds
import dyte.uikit.getDesignTokens
import model.MessageType
import model.TextMessage
import theme.DesignTokens

class TextMessageViewHolder(itemView: View) :
    MessageViewHolder<TextMessage>(itemView) {
    private val senderNameView: TextView =
        itemView.findViewById<TextView>(ChatViewIds.chat_message_text_view_sender_name)!!
    private val messageView: TextView =
        itemView.findViewById<TextView>(ChatViewIds.chat_message_text_view)!!
    private val timeView: TextView =
        itemView.findViewById<TextView>(ChatViewIds.chat_message_text_view_time)!!

    /**
     * Colors are applied once at creation; bind changes only the text, so recycled rows keep them.
     */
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
        // Only MessageType.TEXT shows its text. Other types reach this holder through the
        // adapter's fallback and show a placeholder instead.
        messageView.text =
            if (message.type == MessageType.TEXT) message.text else "Message type not supported yet"
        timeView.text = message.time
    }
}
