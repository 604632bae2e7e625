/*
 * Runs the meeting chat as MeetingFactory builds it, with two or three Meeting instances joined to
 * room-1 on one MeetingServer. joined initialises each meeting with or without chat permission,
 * joins it and keeps it for tearDown. lists() queues a copy of every message list a ChatListener
 * receives. Picked files are content URIs answered by PickedFilesProvider, with their bytes
 * registered on the shadow ContentResolver, and uploads are checked by downloading the link the
 * received message carries.
 */
package chat.core

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import app.participant.MeetingInfo
import core.Meeting
import core.MeetingFactory
import kotlinx.coroutines.runBlocking
import listeners.ChatListener
import messages.ChatMessage
import messages.FileMessage
import messages.ImageMessage
import messages.TextMessage
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.MeetingServer
import java.io.ByteArrayInputStream
import java.util.concurrent.LinkedBlockingQueue
import testing.next

/** The meeting chat as the meeting object creates it (over the room node), two or three clients against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class RoomNodeChatControllerTest {
    /** Picked files: a PNG photo and a PDF report, as a document picker hands them over. */
    class PickedFilesProvider : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf<Any>(uri.lastPathSegment!!, 4L)) }
        /**
         * The MIME type follows the file name: a .png name gives image/png, anything else
         * application/pdf.
         */
        override fun getType(uri: Uri) = if (uri.lastPathSegment!!.endsWith(".png")) "image/png" else "application/pdf"
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    private val server = MeetingServer().start()
    private val meetings = mutableListOf<Meeting>()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @After
    fun tearDown() {
        // Each leave runs in runCatching, so one failing leave cannot stop the others or skip
        // server.stop.
        runBlocking { meetings.forEach { runCatching { it.leave() } } }
        server.stop()
    }

    private fun joined(name: String, chat: Boolean = true): Meeting = MeetingFactory.create(activity).also {
        // The chat flag sets both public and private chat permission.
        it.init(MeetingInfo("room-1", name, publicChat = chat, privateChat = chat))
        meetings += it
        // join runs to completion here, so the returned meeting is already in the room.
        runBlocking { it.join() }
    }

    /** Every list the chat hands to its listeners, as it was then. */
    private fun Meeting.lists() = LinkedBlockingQueue<List<ChatMessage>>().also { lists ->
        addChatListener(object : ChatListener {
            // The list is copied, so a later change cannot alter an update already queued.
            override fun onMessages(messages: List<ChatMessage>) {
                lists.add(messages.toList())
            }
        })
    }

    private fun picked(name: String, bytes: ByteArray): Uri {
        // The provider is registered each time a file is picked, under the authority the URI below
        // uses.
        Robolectric.setupContentProvider(PickedFilesProvider::class.java, "test.picked")
        val uri = Uri.parse("content://test.picked/$name")
        // Opening this URI through the shadow resolver yields exactly these bytes.
        shadowOf(activity.application.contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
        return uri
    }

    /**
     * use closes the response after its body is read.
     */
    private fun download(link: String) = OkHttpClient().newCall(Request.Builder().url(link).build()).execute().use { it.body!!.bytes() }

    @Test
    fun textReachesTheOtherClientAndBothListsShowIt() = runBlocking {
        val ann = joined("Ann")
        val ben = joined("Ben")
        val benLists = ben.lists()

        ann.chat.sendTextMessage("hello")

        // single() checks that Ben's first update holds only Ann's message.
        val received = benLists.next().single() as TextMessage
        assertEquals("hello" to "Ann", received.text to received.senderName)
        assertEquals(ann.self.id, received.senderUserId)
        // The sender's own list holds an equal message.
        assertEquals(listOf(received), ann.chat.messages)
    }

    @Test
    fun fileAndImageAreUploadedThenSentWithTheirLinks() = runBlocking {
        val ann = joined("Ann")
        val benLists = joined("Ben").lists()

        ann.chat.sendFileMessage(picked("report.pdf", "%PDF".toByteArray()), listOf())
        // The newest message is last in each list.
        val file = benLists.next().last() as FileMessage
        assertEquals("report.pdf" to 4L, file.fileName to file.fileSize)
        // The downloaded bytes match the picked bytes, so the upload kept the content.
        assertArrayEquals("%PDF".toByteArray(), download(file.fileUrl))

        ann.chat.sendImageMessage(picked("photo.png", byteArrayOf(1, 2, 3, 4)), listOf())
        val image = benLists.next().last() as ImageMessage
        assertArrayEquals(byteArrayOf(1, 2, 3, 4), download(image.imageLink))
    }

    @Test
    fun historyIsLoadedOnJoinWithOnlyThePrivateMessagesAddressedToThePeer() = runBlocking {
        val ann = joined("Ann")
        val ben = joined("Ben")
        ann.chat.sendTextMessage("welcome")
        // One private message goes to Ben and one to a peer id that is not in the room.
        ann.chat.sendTextMessageToPeers("for ben", listOf(ben.self.id))
        ann.chat.sendTextMessageToPeers("for carl", listOf("peer-carl"))

        // Dan joins after all three sends; his history holds only the public message.
        val dan = joined("Dan")
        // Ben reloads explicitly. His history holds the public message and the one addressed to
        // him, in send order, but not the message for peer-carl.
        ben.chat.loadChatMessages()

        assertEquals(listOf("welcome"), dan.chat.messages.map { (it as TextMessage).text })
        assertEquals(listOf("welcome", "for ben"), ben.chat.messages.map { (it as TextMessage).text })
    }

    @Test
    fun sendingWithoutChatPermissionIsRefusedAndNothingIsSent() = runBlocking {
        val ann = joined("Ann", chat = false)
        val ben = joined("Ben")

        // runBlocking is needed inside assertThrows because its lambda cannot suspend.
        assertThrows(UnsupportedOperationException::class.java) { runBlocking { ann.chat.sendTextMessage("hello") } }
        assertThrows(UnsupportedOperationException::class.java) {
            runBlocking { ann.chat.sendImageMessage(picked("photo.png", byteArrayOf(1)), listOf(ben.self.id)) }
        }

        // After a reload both lists are still empty, so the refused sends reached nobody.
        ben.chat.loadChatMessages()
        assertTrue(ann.chat.messages.isEmpty() && ben.chat.messages.isEmpty())
    }
}
