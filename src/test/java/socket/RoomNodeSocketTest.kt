package socket

import app.join.JoinRoomModel
import events.InboundEvent
import kotlinx.coroutines.runBlocking
import meeting.signaling.WebSocketEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import parsing.extractStringContent
import payloads.GetPageResponse
import payloads.PeerMuteModel
import payloads.PeerUserEvent
import payloads.OutboundEvent
import standin.MeetingServer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The room node socket (socket.io wrapper, state and message dispatch, parser) against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class RoomNodeSocketTest {
    private val server = MeetingServer().start()
    private val sockets = mutableListOf<WaitlistEvent>()
    private val parser = SocketIoMessageResponseParser()

    @After
    fun tearDown() {
        sockets.forEach { it.disconnect() }
        server.stop()
    }

    private fun <T> LinkedBlockingQueue<T>.next(): T = poll(10, TimeUnit.SECONDS) ?: error("nothing arrived")

    /** Wires a socket the way RoomNodeSocketService does: states and server messages go through SocketEvents. */
    private fun connect(peerId: String, events: SocketEvents = SocketEvents()): WaitlistEvent {
        val options = mapOf("roomURL" to "room-1", "peerId" to peerId, "authToken" to "token", "version" to "0.5.0")
        val socket = WaitlistEvent("https://room-node.meeting.test/?peerId=$peerId&roomURL=room-1", SocketOptions(options))
        socket.client().apply {
            on("connect") { events.updateState(SocketIoEvent.Connected) }
            on("disconnect") { events.updateState(SocketIoEvent.Disconnected(1000, it as String)) }
            manager().on("reconnect_attempt") { events.updateState(SocketIoEvent.ReconnectAttempt(it as Int)) }
            onWithAck(MeetingServer.SERVER_MESSAGE) { args, _ ->
                runBlocking { events.dispatchMessage(parser.parse(extractStringContent(args.first())!!)) }
            }
        }
        val states = LinkedBlockingQueue<SocketIoEvent>()
        events.addConnectionListener { states.add(it) }
        socket.connect()
        assertEquals(SocketIoEvent.Connected, states.next())
        return socket.also { sockets += it }
    }

    private suspend fun request(socket: WaitlistEvent, method: String, payload: String = "{}") =
        socket.emitWithAck(OutboundEvent.SEND_MESSAGE.eventName, """{"type":"$method","payload":$payload}""")

    @Test
    fun joinIsAnsweredAndServerMessagesReachTheirHandler() = runBlocking {
        val firstEvents = SocketEvents()
        val joined = LinkedBlockingQueue<InboundEvent>()
        firstEvents.addMessageEventListener(WebSocketEvent.WEB_SOCKET_PEER_JOINED) { joined.add(it) }
        val first = connect("peer-a", firstEvents)
        val second = connect("peer-b")

        assertEquals(WebSocketEvent.WEB_SOCKET_JOIN_ROOM, parser.parse(request(first, "joinRoom")!!).event)
        val reply = parser.parse(request(second, "joinRoom", """{"name":"B"}""")!!)
        assertEquals("peer-a", (reply.payload as JoinRoomModel).peers.single().id)

        val event = joined.next().payload as PeerUserEvent
        assertEquals("peer-b", event.id)
        assertEquals("B", event.name)
    }

    @Test
    fun peersSeeSelfMuteAndThePageOfOthers() = runBlocking {
        val firstEvents = SocketEvents()
        val muted = LinkedBlockingQueue<InboundEvent>()
        firstEvents.addMessageEventListener(WebSocketEvent.WEB_SOCKET_PEER_MUTED) { muted.add(it) }
        val first = connect("peer-a", firstEvents)
        val second = connect("peer-b")
        request(first, "joinRoom")
        request(second, "joinRoom")

        request(second, "muteSelf")
        assertEquals(PeerMuteModel("peer-b"), muted.next().payload)
        val page = parser.parse(request(first, "getPage", """{"pageNum":0}""")!!)
        assertEquals(GetPageResponse(listOf("peer-b")), page.payload)
    }

    @Test
    fun rejectedRequestIsAckedWithoutValue() = runBlocking {
        val socket = connect("peer-a")
        // A room message before joining is refused.
        assertNull(request(socket, "roomMessage", """{"text":"hi"}"""))
    }

    @Test
    fun droppedSocketReportsDisconnectAndReconnects() {
        val events = SocketEvents()
        val states = LinkedBlockingQueue<SocketIoEvent>()
        connect("peer-a", events)
        events.addConnectionListener { states.add(it) }

        server.drop("peer-a")
        assertTrue(states.next() is SocketIoEvent.Disconnected)
        assertEquals(SocketIoEvent.ReconnectAttempt(1), states.next())
        assertEquals(SocketIoEvent.Connected, states.next())
    }

    @Test
    fun parserMatchesWholeEventPaths() {
        assertEquals(WebSocketEvent.WEB_SOCKET_MUTE_ALL_AUDIO, parser.parse("""{"type":"websocket/mute-all"}""").event)
        assertEquals(WebSocketEvent.WEB_SOCKET_MUTE_ALL_VIDEO, parser.parse("""{"type":"websocket/mute-all-video","payload":null}""").event)
        assertThrows(IllegalArgumentException::class.java) { parser.parse("""{"type":"websocket/mute"}""") }
    }
}
