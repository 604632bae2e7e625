package chat.ui

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import model.ChatMessage

abstract class MessageViewHolder<T : ChatMessage>(itemView: View) :
    RecyclerView.ViewHolder(itemView) {
    abstract fun bind(message: T)

    // The adapter pairs each view type with the matching message class.
    @Suppress("UNCHECKED_CAST")
    fun bindItem(message: ChatMessage) {
        // The cast is erased, so a mismatched message fails only once bind runs.
        bind(message as T)
    }
}
