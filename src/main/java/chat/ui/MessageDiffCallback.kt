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
     * Rows also show the sender and time (and a file's name and size), so every field is compared:
     * another message in the same place is bound again.
     */
    override fun areContentsTheSame(oldItem: T, newItem: T): Boolean = oldItem == newItem
}
