package chat.core

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import app.files.AndroidPlatform
import app.files.PermissionRequester
import app.files.PlatformUtils
import app.files.UtilsProvider
import app.files.WebViewController
import common.RoomError
import common.RoomResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import listeners.ChatListener
import meeting.signaling.RoomMethod
import meeting.signaling.WebSocketEvent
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
import parsing.extractStringContent
import payloads.OutboundEvent
import socket.SocketClient
import socket.SocketEventHandler
import socket.SocketEvents
import socket.SocketIoEvent
import socket.SocketIoListener
import socket.SocketIoMessageResponseParser
import socket.SocketOptions
import socket.WaitlistEvent
import standin.MeetingServer
import java.io.ByteArrayInputStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The meeting chat over the room node, two clients against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class RoomNodeChatControllerTest {
    /** Picked files: a PNG photo and a PDF report, as a document picker hands them over. */
    class PickedFilesProvider : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf<Any>(uri.lastPathSegment!!, 4L)) }
        override fun getType(uri: Uri) = if (uri.lastPathSegment!!.endsWith(".png")) "image/png" else "application/pdf"
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    /** The room node client as the meeting's socket service runs it: socket.io requests, server messages to their handlers. */
    private inner class RoomNode(peerId: String) : SocketClient {
        private val events = SocketEvents()
        private val parser = SocketIoMessageResponseParser()
        private val socket = WaitlistEvent("https://room-node.meeting.test/?peerId=$peerId&roomURL=room-1",
            SocketOptions(mapOf("roomURL" to "room-1", "peerId" to peerId, "authToken" to "token", "version" to "0.5.0")))

        init {
            val connected = LinkedBlockingQueue<SocketIoEvent>()
            socket.client().on("connect") { connected.add(SocketIoEvent.Connected) }
            socket.client().onWithAck(MeetingServer.SERVER_MESSAGE) { args, _ ->
                runBlocking { events.dispatchMessage(parser.parse(extractStringContent(args.first())!!)) }
            }
            socket.connect()
            connected.poll(10, TimeUnit.SECONDS) ?: error("no connection")
            sockets += socket
            runBlocking { sendMessage(RoomMethod.JOIN_ROOM, null) }
        }

        override fun addConnectionListener(listener: SocketIoListener) = events.addConnectionListener(listener)
        override fun addMessageEventListener(event: WebSocketEvent, listener: SocketEventHandler) = events.addMessageEventListener(event, listener)
        @Suppress("UNCHECKED_CAST")
        override suspend fun <T> sendMessageParsed(method: RoomMethod, payload: JsonElement?): T = parser.parse(sendMessage(method, payload)).payload as T
        override suspend fun sendMessageSyncGeneric(message: JsonObject): String = socket.emitWithAck(OutboundEvent.SEND_MESSAGE.eventName, "$message")!!
        override suspend fun sendPacket(method: RoomMethod, payload: JsonElement?): RoomResult<String, RoomError> = RoomResult.Success(sendMessage(method, payload))
        override suspend fun connect() = socket.connect()
        override fun disconnect() = socket.disconnect()
        override fun joinRoom(peerId: String) = Unit
        override suspend fun sendMessageAsync(method: RoomMethod, payload: JsonElement?) = socket.emit(OutboundEvent.SEND_MESSAGE.eventName, message(method, payload))
        override suspend fun sendMessage(method: RoomMethod, payload: JsonElement?): String =
            socket.emitWithAck(OutboundEvent.SEND_MESSAGE.eventName, message(method, payload)) ?: throw Exception("refused")

        private fun message(method: RoomMethod, payload: JsonElement?) =
            JsonObject(listOfNotNull("type" to JsonPrimitive(method.methodName), payload?.let { "payload" to it }).toMap()).toString()
    }

    private val server = MeetingServer().start()
    private val sockets = mutableListOf<WaitlistEvent>()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val utils = object : UtilsProvider {
        val platform = AndroidPlatform(activity, this)
        override fun getPlatformUtils(): PlatformUtils = platform
        override fun permissionUtils(): PermissionRequester = throw UnsupportedOperationException()
        override fun createWebViewController(): WebViewController = throw UnsupportedOperationException()
    }

    @After
    fun tearDown() {
        sockets.forEach { it.disconnect() }
        server.stop()
    }

    private fun chat(peerId: String, name: String, allowed: Boolean = true) =
        RoomNodeChatController(utils, allowed, allowed, allowed, allowed, ChatFileUploader("https://files.meeting.test/chat"),
            CoroutineScope(Dispatchers.IO), RoomNode(peerId)) { name }.apply { setUuid("chat-1") }

    /** Every list the controller hands to its listeners, as it was then. */
    private fun BaseChatController.lists() = LinkedBlockingQueue<List<ChatMessage>>().also { lists ->
        addListener(object : ChatListener {
            override fun onMessages(messages: List<ChatMessage>) {
                lists.add(messages.toList())
            }
        })
    }

    private fun <T> LinkedBlockingQueue<T>.next(): T = poll(10, TimeUnit.SECONDS) ?: error("nothing arrived")

    private fun picked(name: String, bytes: ByteArray): Uri {
        Robolectric.setupContentProvider(PickedFilesProvider::class.java, "test.picked")
        val uri = Uri.parse("content://test.picked/$name")
        shadowOf(activity.application.contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
        return uri
    }

    private fun download(link: String) = OkHttpClient().newCall(Request.Builder().url(link).build()).execute().use { it.body!!.bytes() }

    @Test
    fun textReachesTheOtherClientAndBothListsShowIt() = runBlocking {
        val ann = chat("peer-a", "Ann")
        val bob = chat("peer-b", "Bob")
        val bobLists = bob.lists()

        ann.sendTextMessage("hello")

        val received = bobLists.next().single() as TextMessage
        assertEquals("hello" to "Ann", received.text to received.senderName)
        assertEquals("peer-a", received.senderUserId)
        assertEquals(listOf(received), ann.messages)
    }

    @Test
    fun fileAndImageAreUploadedThenSentWithTheirLinks() = runBlocking {
        val ann = chat("peer-a", "Ann")
        val bob = chat("peer-b", "Bob")
        val bobLists = bob.lists()

        ann.sendFileMessage(picked("report.pdf", "%PDF".toByteArray()), listOf())
        val file = bobLists.next().last() as FileMessage
        assertEquals("report.pdf" to 4L, file.fileName to file.fileSize)
        assertArrayEquals("%PDF".toByteArray(), download(file.fileUrl))

        ann.sendImageMessage(picked("photo.png", byteArrayOf(1, 2, 3, 4)), listOf())
        val image = bobLists.next().last() as ImageMessage
        assertArrayEquals(byteArrayOf(1, 2, 3, 4), download(image.imageLink))
    }

    @Test
    fun historyIsLoadedOnJoinWithOnlyThePrivateMessagesAddressedToThePeer() = runBlocking {
        val ann = chat("peer-a", "Ann")
        val bob = chat("peer-b", "Bob")
        ann.sendTextMessage("welcome")
        ann.sendTextMessageToPeers("for bob", listOf("peer-b"))
        ann.sendTextMessageToPeers("for carl", listOf("peer-c"))

        val dan = chat("peer-d", "Dan")
        dan.loadChatMessages()
        bob.loadChatMessages()

        assertEquals(listOf("welcome"), dan.messages.map { (it as TextMessage).text })
        assertEquals(listOf("welcome", "for bob"), bob.messages.map { (it as TextMessage).text })
    }

    @Test
    fun sendingWithoutChatPermissionIsRefusedAndNothingIsSent() = runBlocking {
        val ann = chat("peer-a", "Ann", allowed = false)
        val bob = chat("peer-b", "Bob")

        assertThrows(UnsupportedOperationException::class.java) { runBlocking { ann.sendTextMessage("hello") } }
        assertThrows(UnsupportedOperationException::class.java) {
            runBlocking { ann.sendImageMessage(picked("photo.png", byteArrayOf(1)), listOf("peer-b")) }
        }

        bob.loadChatMessages()
        assertTrue(ann.messages.isEmpty() && bob.messages.isEmpty())
    }
}
