/*
 * Binds an image message to a row with sender, time and the picture, which Coil loads from the
 * message link into the image view. Text colors are set once from the design tokens when the
 * holder is created.
 */
package chat.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import coil.Coil
import coil.request.ImageRequest
import dyte.uikit.ChatViewIds
import dyte.uikit.getDesignTokens
import model.ImageMessage
import theme.DesignTokens

class ImageMessageViewHolder(
    itemView: View,
    private val onImageClick: (String) -> Unit
) : MessageViewHolder<ImageMessage>(itemView) {
    private val senderNameView: TextView =
        itemView.findViewById<TextView>(ChatViewIds.chat_image_message_text_view_sender_name)!!
    private val imageView: ImageView = itemView.findViewById<ImageView>(ChatViewIds.chat_image_message_image_view)!!
    private val timeView: TextView =
        itemView.findViewById<TextView>(ChatViewIds.chat_image_message_text_view_time)!!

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
    }

    override fun bind(message: ImageMessage) {
        senderNameView.text = message.senderName
        // The load runs asynchronously, and each bind starts a new request for the current link.
        // The click listener below is replaced on every bind, so a tap reports the link of the
        // message now shown.
        Coil.imageLoader(imageView.context).enqueue(
            ImageRequest.Builder(imageView.context).data(message.link).target(imageView).build()
        )
        timeView.text = message.time
        imageView.setOnClickListener { onImageClick(message.link) }
    }
}
