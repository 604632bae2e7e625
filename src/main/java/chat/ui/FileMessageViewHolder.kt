/*
 * Binds a file message to a row showing sender, time, file name, a type-and-size line and a
 * download button. Colors come from the design tokens once, when the holder is created, because
 * they do not depend on the message. bind then only fills in the text and the click target, so a
 * recycled row shows and downloads the message it was last bound to.
 */
package chat.ui

import android.content.res.ColorStateList
import android.text.format.Formatter
import android.view.View
import android.widget.TextView
import dyte.io.uikit.view.DyteImageButton
import dyte.uikit.ChatViewIds
import dyte.uikit.getDesignTokens
import java.util.Locale
import model.FileMessage
import theme.DesignTokens

class FileMessageViewHolder(
    itemView: View,
    private val onDownloadFileClick: (String, String) -> Unit
) : MessageViewHolder<FileMessage>(itemView) {
    companion object {
        /**
         * Takes the text after the last dot and drops any query. "report.final.pdf" gives "pdf",
         * "photo.png?x=1" gives "png", and a name with no dot gives an empty string.
         */
        private fun extensionOf(message: FileMessage): String {
            return message.name.substringAfterLast('.', "").substringBefore('?')
        }
    }

    /**
     * Each lookup uses !!, so creating the holder throws if the inflated layout lacks one of these
     * ids.
     */
    private val senderNameView: TextView =
        itemView.findViewById<TextView>(ChatViewIds.dytelabelatom_chat_file_message_sender_name)!!
    private val timeView: TextView =
        itemView.findViewById<TextView>(ChatViewIds.dytelabelatom_chat_file_message_time)!!
    private val fileNameView: TextView =
        itemView.findViewById<TextView>(ChatViewIds.dytelabelatom_chat_file_message_file_name)!!
    private val fileDetailsView: TextView =
        itemView.findViewById<TextView>(ChatViewIds.dytelabelatom_chat_file_message_file_details)!!
    private val downloadButton: DyteImageButton =
        itemView.findViewById<DyteImageButton>(ChatViewIds.dyteimagebutton_chat_file_message_download)!!
    private val fileDetailsContainer: View =
        itemView.findViewById<View>(ChatViewIds.constraintlayout_chat_file_message_file_details)!!

    init {
        applyDesignTokens(getDesignTokens())
    }

    private fun applyDesignTokens(designTokens: DesignTokens) {
        senderNameView.setTextColor(
            designTokens.colors.text.onBackground.highlight
        )
        timeView.setTextColor(
            designTokens.colors.text.onBackground.secondary
        )
        fileNameView.setTextColor(
            designTokens.colors.text.onBackground.primary
        )
        fileDetailsView.setTextColor(
            designTokens.colors.text.onBackground.tertiary
        )

        fileDetailsContainer.backgroundTintList = ColorStateList.valueOf(
            designTokens.colors.background.surface
        )

        downloadButton.backgroundTintList = ColorStateList.valueOf(
            designTokens.colors.background.control
        )
        downloadButton.imageTintList = ColorStateList.valueOf(
            designTokens.colors.text.onBackground.primary
        )
    }

    override fun bind(message: FileMessage) {
        senderNameView.text = message.senderName
        timeView.text = message.time
        fileNameView.text = message.name
        // Locale.ROOT keeps the uppercasing the same in every device language. For "pdf" the line
        // reads "PDF | " followed by the size from formatShortFileSize, and an empty extension
        // makes it start with " | ".
        val typeLabel = extensionOf(message).uppercase(Locale.ROOT)
        fileDetailsView.text = "$typeLabel | ${Formatter.formatShortFileSize(itemView.context, message.size)}"
        downloadButton.setOnClickListener { onDownloadFileClick(message.name, message.link) }
    }
}
