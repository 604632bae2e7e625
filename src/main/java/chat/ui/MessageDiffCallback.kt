package chat.ui

import androidx.recyclerview.widget.DiffUtil
import model.ChatMessage
import model.FileMessage
import model.ImageMessage
import model.TextMessage

internal class MessageDiffCallback<T : ChatMessage> : DiffUtil.ItemCallback<T>() {
    /**
     * Any two messages of the same class count as the same item; different classes never do.
     */
    override fun areItemsTheSame(oldItem: T, newItem: T): Boolean {
        return when {
            oldItem is TextMessage && newItem is TextMessage -> true
            oldItem is ImageMessage && newItem is ImageMessage -> true
            oldItem is FileMessage && newItem is FileMessage -> true
            else -> false
        }
    }

    /**
     * Only the text or link is compared, so changes to other fields leave the row as bound.
     */
    override fun areContentsTheSame(oldItem: T, newItem: T): Boolean {
        return when {
            oldItem is TextMessage && newItem is TextMessage -> oldItem.text == newItem.text
            oldItem is ImageMessage && newItem is ImageMessage -> oldItem.link == newItem.link
            oldItem is FileMessage && newItem is FileMessage -> oldItem.link == newItem.link
            else -> false
        }
    }
}
