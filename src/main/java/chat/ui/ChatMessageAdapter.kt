/*
 * Shows a list of chat messages as rows of three kinds: images, files, and everything else as
 * text. getItemViewType picks the kind from the message's class. onCreateViewHolder inflates the
 * matching layout and holder, and onBindViewHolder passes the message to the holder's bindItem,
 * which casts it to the holder's own type. Because of that cast, the two `when` blocks must stay
 * in step. The two click callbacks are passed through to the image and file holders.
 */
package chat.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import dyte.uikit.ChatLayoutIds
import model.ChatMessage
import model.FileMessage
import model.ImageMessage

class ChatMessageAdapter(
    private val onImageClick: (String) -> Unit,
    private val onDownloadFileClick: (String, String) -> Unit
) : ListAdapter<ChatMessage, MessageViewHolder<out ChatMessage>>(
    MessageDiffCallback<ChatMessage>()
) {
    companion object {
        private const val TEXT_MESSAGE = 1
        private const val IMAGE_MESSAGE = 2
        private const val FILE_MESSAGE = 3
    }

    override fun onBindViewHolder(holder: MessageViewHolder<out ChatMessage>, position: Int) {
        holder.bindItem(getItem(position))
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): MessageViewHolder<out ChatMessage> {
        val inflater = LayoutInflater.from(parent.context)
        // Any view type other than image or file, TEXT_MESSAGE included, gets the text layout and
        // holder.
        return when (viewType) {
            IMAGE_MESSAGE -> {
                val view =
                    inflater.inflate(ChatLayoutIds.list_item_chat_image_message, parent, false)
                ImageMessageViewHolder(view, onImageClick)
            }

            FILE_MESSAGE -> {
                val view =
                    inflater.inflate(ChatLayoutIds.list_item_chat_file_message, parent, false)
                FileMessageViewHolder(view, onDownloadFileClick)
            }

            else -> {
                val view =
                    inflater.inflate(ChatLayoutIds.list_item_chat_text_message, parent, false)
                TextMessageViewHolder(view)
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        return when (getItem(position)) {
            is ImageMessage -> IMAGE_MESSAGE
            is FileMessage -> FILE_MESSAGE
            else -> TEXT_MESSAGE
        }
    }
}
