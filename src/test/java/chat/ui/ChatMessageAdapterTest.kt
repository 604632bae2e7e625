/*
 * Builds the UI kit's chat adapter into a RecyclerView on a Robolectric activity, submits one
 * text, one image and one file message, and reads the bound rows back by adapter position. The UI
 * kit is registered for the activity and meeting first. The list is then attached and filled, and
 * the main looper is idled so the rows exist before any lookup. Pressing the file row's download
 * button is expected to call the adapter's second callback with the file name and link.
 */
package chat.ui

import android.app.Activity
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.participant.MeetingInfo
import dyte.uikit.ChatViewIds
import dyte.uikit.UiKitInfo
import dyte.uikit.UiKitProvider
import messages.FileMessage
import messages.ImageMessage
import messages.TextMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The chat list: the UI kit's adapter and rows in a RecyclerView. */
@RunWith(RobolectricTestRunner::class)
class ChatMessageAdapterTest {
    @Test
    fun listShowsTextImageAndFileRowsAndAFileRowAsksForItsDownload() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UiKitProvider.getOrCreate(UiKitInfo(activity, MeetingInfo("room-rows", "Ann")))
        val downloads = mutableListOf<Pair<String, String>>()
        // The first callback is left empty; the second collects each name and link pair that a row
        // asks to download.
        val adapter = ChatMessageAdapter({}, { name, link -> downloads += name to link })
        val list = RecyclerView(activity).apply {
            layoutManager = LinearLayoutManager(activity)
            addItemDecoration(ItemSpacingDecoration(16))
            this.adapter = adapter
        }
        activity.setContentView(list)

        adapter.submitList(listOf(
            TextMessage("see the [notes](http://127.0.0.1/notes)", "Ann", "u-ann", "10:01", "m1", false, null),
            ImageMessage("http://127.0.0.1/files/1/photo.png", "Ben", "u-ben", "10:02", "m2", false, null),
            FileMessage("Ben", "u-ben", "10:03", "m3", null, false, "http://127.0.0.1/files/2/report.pdf", "report.pdf", 2048),
        ))
        // The submitted list reaches the views through work posted to the main thread, so the
        // looper is drained before any row is looked up.
        shadowOf(Looper.getMainLooper()).idle()

        fun row(position: Int) = list.findViewHolderForAdapterPosition(position)!!.itemView
        fun text(position: Int, id: Int) = row(position).findViewById<TextView>(id)!!.text.toString()
        // All three rows fit on screen, so each position has a bound holder;
        // findViewHolderForAdapterPosition returns null for a row that was not laid out.
        assertEquals(3, list.childCount)
        // The markdown link is shown as its label only, so the text reads without the brackets or
        // the target.
        assertEquals("see the notes" to "10:01", text(0, ChatViewIds.chat_message_text_view) to text(0, ChatViewIds.chat_message_text_view_time))
        assertEquals("Ben", text(1, ChatViewIds.chat_image_message_text_view_sender_name))
        assertEquals("report.pdf", text(2, ChatViewIds.dytelabelatom_chat_file_message_file_name))
        // 2048 bytes are shown as 2048 / 1024 = 2.0 kB, after the upper-case file type.
        assertEquals("PDF | 2.0 kB", text(2, ChatViewIds.dytelabelatom_chat_file_message_file_details))

        row(2).findViewById<android.view.View>(ChatViewIds.dyteimagebutton_chat_file_message_download)!!.performClick()
        assertEquals(listOf("report.pdf" to "http://127.0.0.1/files/2/report.pdf"), downloads)
    }
}
