/*
 * Runs SockratesSocketService against a MeetingServer that each test instance starts, covering
 * request and response pairing, broadcast relay, state changes across a drop and rejoin, a peer-id
 * change, a failed connect and a refused request. Every client made through client() is recorded,
 * so tearDown can disconnect and reset it before the server stops. Listener callbacks feed
 * LinkedBlockingQueues that next() reads with a ten-second wait, so checks on asynchronous
 * delivery block instead of racing.
 */
package socketservice

import app.transport.SocketState
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import socket.room.JoinRoomResponse
import standin.MeetingServer
import java.util.concurrent.LinkedBlockingQueue
import testing.eventually
import testing.next

@RunWith(RobolectricTestRunner::class)
class SockratesSocketServiceTest {
    /**
     * Started when the class is constructed, and JUnit makes a new instance per test method, so
     * each test gets its own running server.
     */
    private val server = MeetingServer().start()
    private val clients = mutableListOf<SockratesSocketService>()

    @After
    fun tearDown() {
        // disconnect is suspending, so it runs inside runBlocking; every client is disconnected,
        // then every client is reset, and only then does the server stop.
        runBlocking { clients.forEach { it.disconnect() } }
        clients.forEach { it.reset() }
        server.stop()
    }

    private fun client(peerId: String) =
        SockratesSocketService("meeting.test", peerId, "room-1", "token", true).also { clients += it }

    /**
     * Registers a listener for one event id and returns the queue it fills; a null payload is
     * queued as an empty array because a LinkedBlockingQueue rejects null.
     */
    private fun received(service: SocketService, event: Int) = LinkedBlockingQueue<ByteArray>().also { queue ->
        service.addMessageListener(event, object : SocketMessageListener {
            override fun onMessage(event: Int, id: String, payload: ByteArray?) {
                queue.add(payload ?: ByteArray(0))
            }
        })
    }

    @Test
    fun requestIsAnsweredByIdAndBroadcastsReachTheOtherPeer() = runBlocking {
        val first = client("peer-a")
        val second = client("peer-b")
        // Both listeners are in place before connect, so a broadcast that arrives early still
        // lands in a queue.
        val joined = received(first, SocketEvent.RoomEvent.PEER_JOINED_BROADCAST.id)
        val relayed = received(first, SocketEvent.BroadcastEvent.BROADCAST_MESSAGE.id)
        first.connect()
        second.connect()

        // The first peer to join gets an empty peer list, the second gets ["peer-a"], and peer-a
        // then receives B's join payload "B"; the two joins use requestResponse and request
        // respectively.
        assertEquals(emptyList<String>(), JoinRoomResponse.ADAPTER.decode(first.requestResponse(SocketEvent.RoomEvent.JOIN_ROOM.id, "A".toByteArray(), null)!!).peerIds)
        assertEquals(listOf("peer-a"), JoinRoomResponse.ADAPTER.decode(second.request(SocketEvent.RoomEvent.JOIN_ROOM.id, "B".toByteArray())!!).peerIds)
        assertArrayEquals("B".toByteArray(), joined.next())

        second.send(SocketEvent.BroadcastEvent.BROADCAST_MESSAGE.id, "hello".toByteArray())
        assertEquals("hello", String(relayed.next()))
    }

    @Test
    fun dropAndReconnectReachStateListeners() = runBlocking {
        val service = client("peer-a")
        val states = LinkedBlockingQueue<SocketState>()
        service.addStateListener(object : SocketStateListener {
            override fun onStateChanged(state: SocketState) {
                states.add(state)
            }
        })
        service.connect()
        assertEquals(SocketState.Connecting, states.next())
        assertEquals(SocketState.Connected, states.next())
        service.requestResponse(SocketEvent.RoomEvent.JOIN_ROOM.id, null, null)

        // The server-side drop must make Disconnected carrying MeetingServer.DROPPED the very next
        // state after Connected.
        server.drop("peer-a")
        assertEquals(SocketState.Disconnected(MeetingServer.DROPPED), states.next())

        service.setPeerId("peer-a2")
        service.rejoin()
        assertEquals(SocketState.Connecting, states.next())
        assertEquals(SocketState.Connected, states.next())
    }

    @Test
    fun aNewPeerIdClosesTheOldConnection() = runBlocking {
        val service = client("peer-a")
        service.connect()
        // The server registers the peer asynchronously, so eventually polls every 20 ms for up to
        // ten seconds.
        eventually { server.room("room-1").peers.containsKey("peer-a") }

        // Changing the id of a connected service must make the server forget the old id in room-1.
        service.setPeerId("peer-a2")
        eventually { !server.room("room-1").peers.containsKey("peer-a") }
    }

    @Test
    fun aFailedConnectIsThrown() {
        val service = client("peer-a")
        server.stop()
        // With the server already stopped, connect must throw SocketServiceException; runBlocking
        // sits inside the lambda because assertThrows takes a plain function.
        assertThrows(SocketServiceException::class.java) { runBlocking { service.connect() } }
    }

    @Test
    fun rejectedRequestComesBackAsNull() = runBlocking {
        val service = client("peer-a")
        service.connect()
        // Broadcasting before joining is refused by the server.
        assertNull(service.requestResponse(SocketEvent.BroadcastEvent.BROADCAST_MESSAGE.id, "x".toByteArray(), null))
    }
}
