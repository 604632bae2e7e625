/*
 * Connects RoomNodeSocketService instances, taken from meetings created through MeetingFactory, to
 * a MeetingServer that each test starts. The tests check request replies, the dispatch of server
 * events to per-event listeners, refusals, and the connection-state sequence after a drop. They
 * also check that SocketIoMessageResponseParser maps whole event type strings. Every socket made
 * by connect is disconnected in tearDown before the server stops.
 */
package socket

import android.app.Activity
import app.join.JoinRoomModel
import app.participant.MeetingInfo
import common.RoomResult
import config.RoomNodeConfig
import core.MeetingFactory
import events.InboundEvent
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import meeting.signaling.RoomMethod
import meeting.signaling.WebSocketEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import payloads.GetPageResponse
import payloads.PeerMuteModel
import payloads.PeerUserEvent
import standin.MeetingServer
import java.util.concurrent.LinkedBlockingQueue
import testing.next

/** The room node socket (RoomNodeSocketService: socket.io wrapper, state and message dispatch, parser) against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class RoomNodeSocketTest {
    private val server = MeetingServer().start()
    private val sockets = mutableListOf<RoomNodeSocketService>()
    /**
     * Every test shares this parser for raw replies.
     */
    private val parser = SocketIoMessageResponseParser()

    @After
    fun tearDown() {
        sockets.forEach { it.disconnect() }
        server.stop()
    }

    /** The room node socket of a meeting as the program creates it, connected under the meeting's peer id. */
    private fun connect(name: String): RoomNodeSocketService {
        // The activity is only built, not set up, because it serves only as the meeting's context.
        val meeting = MeetingFactory.create(Robolectric.buildActivity(Activity::class.java).get())
        meeting.init(MeetingInfo("room-1", name))
        // This cast holds only as long as the factory's socket client is a RoomNodeSocketService.
        val socket = meeting.socketClient as RoomNodeSocketService
        val states = LinkedBlockingQueue<SocketIoEvent>()
        // The listener is added before connect, so the Connected event cannot be missed.
        socket.addConnectionListener { states.add(it) }
        runBlocking {
            // The socket connects under the peer id that init gave the meeting session.
            socket.init(RoomNodeConfig(meeting.meetingSession.peerId, "https://room-node.meeting.test/"))
            socket.connect()
        }
        // connect returns only after the first reported state is Connected.
        assertEquals(SocketIoEvent.Connected, states.next())
        return socket.also { sockets += it }
    }

    /**
     * Builds the {"name": ...} payload that the join requests send.
     */
    private fun name(name: String) = JsonObject(mapOf("name" to JsonPrimitive(name)))

    @Test
    fun joinIsAnsweredAndServerMessagesReachTheirHandler() = runBlocking {
        val first = connect("A")
        val joined = LinkedBlockingQueue<InboundEvent>()
        // A's listener is in place before B connects, so B's join is heard.
        first.addMessageEventListener(WebSocketEvent.WEB_SOCKET_PEER_JOINED) { joined.add(it) }
        val second = connect("B")

        assertEquals(WebSocketEvent.WEB_SOCKET_JOIN_ROOM, parser.parse(first.sendMessage(RoomMethod.JOIN_ROOM, name("A"))).event)
        // B's join reply lists the peers already in the room, which is A alone.
        val reply = second.sendMessageParsed<JoinRoomModel>(RoomMethod.JOIN_ROOM, name("B"))
        assertEquals("A", reply.peers.single().name)

        // A's handler receives B's join as a typed PeerUserEvent.
        val event = joined.next().payload as PeerUserEvent
        assertEquals("B", event.name)
    }

    @Test
    fun peersSeeSelfMuteAndThePageOfOthers() = runBlocking {
        val first = connect("A")
        val muted = LinkedBlockingQueue<InboundEvent>()
        first.addMessageEventListener(WebSocketEvent.WEB_SOCKET_PEER_MUTED) { muted.add(it) }
        val second = connect("B")
        first.sendMessage(RoomMethod.JOIN_ROOM, name("A"))
        second.sendMessage(RoomMethod.JOIN_ROOM, name("B"))
        // Page 0 as seen by A lists the other peers, so its single entry is B.
        val page = first.sendMessageParsed<GetPageResponse>(RoomMethod.GET_PAGE, JsonObject(mapOf("pageNum" to JsonPrimitive(0))))

        second.sendMessage(RoomMethod.MUTE_SELF_AUDIO, null)
        // The mute event's payload must equal a PeerMuteModel built from B's entry on A's page.
        assertEquals(PeerMuteModel(page.peers.single()), muted.next().payload)
    }

    @Test
    fun rejectedRequestIsAnsweredWithoutValue() = runBlocking {
        val socket = connect("A")
        // A room message before joining is refused.
        assertTrue(socket.sendPacket(RoomMethod.ROOM_MESSAGE, JsonObject(mapOf("text" to JsonPrimitive("hi")))) is RoomResult.Failure)
        assertThrows(Exception::class.java) { runBlocking { socket.sendMessage(RoomMethod.ROOM_MESSAGE, null) } }
        // Unit makes the runBlocking body return Unit instead of assertThrows's exception, since
        // JUnit needs test methods that return void.
        Unit
    }

    @Test
    fun droppedSocketReportsDisconnectAndReconnects() {
        val socket = connect("A")
        val states = LinkedBlockingQueue<SocketIoEvent>()
        // This second listener is added after connect, so it sees only the events that follow.
        socket.addConnectionListener { states.add(it) }
        Thread.sleep(100)

        // The room has exactly one peer, and the server drops that peer's connection.
        server.drop(server.room("room-1").peers.keys.single())
        assertTrue(states.next() is SocketIoEvent.Disconnected)
        // After the disconnect come the first reconnect attempt, then Reconnecting, then
        // Connected.
        assertEquals(SocketIoEvent.ReconnectAttempt(1), states.next())
        assertEquals(SocketIoEvent.Reconnecting, states.next())
        assertEquals(SocketIoEvent.Connected, states.next())
    }

    @Test
    fun parserMatchesWholeEventPaths() {
        assertEquals(WebSocketEvent.WEB_SOCKET_MUTE_ALL_AUDIO, parser.parse("""{"type":"websocket/mute-all"}""").event)
        assertEquals(WebSocketEvent.WEB_SOCKET_MUTE_ALL_VIDEO, parser.parse("""{"type":"websocket/mute-all-video","payload":null}""").event)
        // "websocket/mute" is not matched as a prefix of the mute-all types, so it throws.
        assertThrows(IllegalArgumentException::class.java) { parser.parse("""{"type":"websocket/mute"}""") }
    }
}
