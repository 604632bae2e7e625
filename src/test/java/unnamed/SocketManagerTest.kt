/*
 * Exercises the SocketManager singleton against a CommunityChatServer: connecting, sending a
 * message, adding and deleting a reaction, connecting a second time, and connecting without a
 * token. The manager reports results on the default EventBus, which Bus collects into a queue,
 * while joinOther opens a second Socket.IO client that records what another community member
 * receives. setUp points the manager at the server through a system property and sets the
 * community before anything connects, and tearDown disconnects both sockets before the server
 * stops.
 */
package unnamed

import communitychat.CommunityChatServer
import events.SocketEvent
import model.MessagePayload
import model.ReactionPayload
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import session.AuthSession
import session.SocketEnvelope
import socketio.SocketClient
import socketio.SocketIoFactory
import java.net.URI
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SocketManagerTest {
    private val server = CommunityChatServer().start()
    private val bus = Bus()
    private var other: SocketClient? = null

    class Bus {
        /**
         * Holds every object this subscriber receives, in arrival order, whatever its type.
         */
        val events = LinkedBlockingQueue<Any>()

        /**
         * Subscribed to Any, so with EventBus matching on the type hierarchy it receives every
         * posted object.
         */
        @Subscribe
        fun onEvent(event: Any) {
            events.add(event)
        }

        /** The next event of type [T], skipping others. */
        inline fun <reified T> next(): T {
            while (true) {
                // Each poll waits up to ten seconds; events of other types are discarded, so a
                // skipped event cannot be read later.
                val event = events.poll(10, TimeUnit.SECONDS) ?: error("no ${T::class.simpleName} on the bus")
                if (event is T) return event
            }
        }
    }

    @Before
    fun setUp() {
        System.setProperty("community.chat.url", server.url)
        // These settings are static and shared by every test, so they are set again before each
        // one.
        SocketEnvelope.community = "community-1"
        EventBus.getDefault().register(bus)
    }

    @After
    fun tearDown() {
        SocketManager.disconnect()
        other?.disconnect()
        EventBus.getDefault().unregister(bus)
        server.stop()
    }

    /** A second member of the community, joined before the app's socket connects. */
    private fun joinOther(received: LinkedBlockingQueue<Pair<String, JSONObject>>) {
        // The other member authenticates with "Bearer bob" and uses the websocket transport only.
        val options = SocketIoFactory.SocketOptionsBuilder.builder()
            .query(mapOf("token" to "Bearer bob")).transports(arrayOf("websocket")).build()
        val client = SocketIoFactory.create(URI.create(server.url), options).also { other = it }
        for (event in listOf(SocketEvent.EVENT_STATUS, SocketEvent.MESSAGE_SENT, SocketEvent.REACTION_SENT, SocketEvent.REACTION_DELETED)) {
            // Each event's payload is parsed from its third argument and queued with the event
            // name.
            client.on(event.value) { args -> received.add(event.value to JSONObject(args[2].toString())) }
        }
        // Joins community-1 as soon as it connects; the first queued item must be a status whose
        // joined flag is true before the test goes on.
        client.on("connect") { client.emit(SocketEvent.JOIN_CHANNEL.value, "community-1", JSONObject()) }
        client.connect()
        assertTrue(received.poll(10, TimeUnit.SECONDS)!!.second.getBoolean("joined"))
    }

    /**
     * Takes the next item the other member received and requires its name to match, so events must
     * arrive in the order the test expects.
     */
    private fun LinkedBlockingQueue<Pair<String, JSONObject>>.next(event: SocketEvent): JSONObject {
        val (name, payload) = poll(10, TimeUnit.SECONDS) ?: error("nothing reached the other member")
        assertEquals(event.value, name)
        return payload
    }

    @Test
    fun connectSendReactAndDeleteReachAnotherMember() {
        val received = LinkedBlockingQueue<Pair<String, JSONObject>>()
        joinOther(received)
        AuthSession.token = "alice"

        SocketManager.connect()
        assertEquals(SocketEvent.CONNECTED, bus.next<SocketEvent>())
        assertEquals(SocketEvent.CHANNEL_JOINED, bus.next<SocketEvent>())

        SocketManager.sendMessage("hello", "channel-1", null, arrayListOf(), null, null)
        val message = received.next(SocketEvent.MESSAGE_SENT)
        assertEquals("hello", message.getString("message"))
        assertEquals("alice", message.getString("senderUuid"))
        // The app's own MessagePayload on the bus carries the same uuid the other member saw.
        assertEquals(message.getString("uuid"), bus.next<MessagePayload>().uuid)

        // The entity "&#x1f44d;" is expected to reach the other member as the unicode value
        // "1f44d".
        SocketManager.sendReaction("thumbs_up", "channel-1", message.getString("uuid"), "&#x1f44d;")
        val reaction = received.next(SocketEvent.REACTION_SENT)
        assertEquals("1f44d", reaction.getString("unicode"))
        val added = bus.next<ReactionPayload>()
        assertTrue(added.isAdded)
        assertEquals(reaction.getString("reactionUuid"), added.reactionUuid)

        // Deletion uses the reaction uuid from the add event; the bus then reports a
        // ReactionPayload with isAdded false for that uuid.
        SocketManager.deleteReaction(added.reactionUuid, "channel-1")
        assertEquals(added.reactionUuid, received.next(SocketEvent.REACTION_DELETED).getString("reactionUuid"))
        val deleted = bus.next<ReactionPayload>()
        assertFalse(deleted.isAdded)
        assertEquals(added.reactionUuid, deleted.reactionUuid)
    }

    @Test
    fun connectingAgainDeliversEachEventOnce() {
        AuthSession.token = "alice"
        SocketManager.connect()
        assertEquals(SocketEvent.CONNECTED, bus.next<SocketEvent>())
        assertEquals(SocketEvent.CHANNEL_JOINED, bus.next<SocketEvent>())

        // A second connect while connected; if it doubled delivery, a repeated "one" would arrive
        // where "two" is expected.
        SocketManager.connect()
        for (text in listOf("one", "two")) {
            SocketManager.sendMessage(text, "channel-1", null, arrayListOf(), null, null)
            assertEquals(text, bus.next<MessagePayload>().message)
        }
    }

    @Test
    fun connectingWithoutATokenIsReportedAsDisconnected() {
        // With a null token, connect reports DISCONNECTED on the bus instead of CONNECTED.
        AuthSession.token = null
        SocketManager.connect()
        assertEquals(SocketEvent.DISCONNECTED, bus.next<SocketEvent>())
    }
}
