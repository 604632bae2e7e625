/*
 * Runs the waiting-room code against a meeting server started for each test instance. Each peer
 * gets its own socket service, connected and joined to room-1. Host requests go through
 * WaitlistHostSocketHandler, and each waiting peer's accept or reject arrives through a
 * WaitlistSocketSubscription. Events and outcomes cross threads through blocking queues read one
 * at a time with next(), so the test checks them in order. Sockets, the IO scope and the server
 * are torn down after each test.
 */
package waitingroom.hive

import app.waitlist.SubscriberSlot.SubscriberCallbacks
import common.RoomResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import socketservice.SocketEvent
import socketservice.SockratesSocketService
import socket.room.JoinRoomResponse
import standin.MeetingServer
import standin.features
import java.util.concurrent.LinkedBlockingQueue
import testing.next

/** The waiting room over the socket service: the host's list and answers, the waiting peers' outcome. */
@RunWith(RobolectricTestRunner::class)
class WaitlistSocketTest {
    private val server = MeetingServer().start()
    private val sockets = mutableListOf<SockratesSocketService>()
    private val scope = CoroutineScope(Dispatchers.IO)

    @After
    fun tearDown() {
        // Cancelling the scope first ends the host's event collection before the sockets it reads
        // are disconnected and reset and the server stops.
        scope.cancel()
        runBlocking { sockets.forEach { it.disconnect() } }
        sockets.forEach { it.reset() }
        server.stop()
    }

    private suspend fun connect(peerId: String) =
        SockratesSocketService("meeting.test", peerId, "room-1", "token", true).also {
            // Every socket made is recorded here, so tearDown disconnects it even when an
            // assertion fails midway.
            sockets += it
            it.connect()
        }

    /**
     * Joins with an empty payload. Callers decode the reply as JoinRoomResponse and use !! on it.
     */
    private suspend fun join(socket: SockratesSocketService) = socket.request(SocketEvent.RoomEvent.JOIN_ROOM.id, ByteArray(0))

    /** A waiting peer's outcome, as WaitlistSocketSubscription reports it to its subscriber. */
    private fun outcome(socket: SockratesSocketService) = LinkedBlockingQueue<String>().also { outcomes ->
        WaitlistSocketSubscription(socket).attach(object : SubscriberCallbacks {
            override fun onAccepted() {
                outcomes.add("accepted")
            }

            override fun onRejected() {
                outcomes.add("rejected")
            }
        })
    }

    @Test
    fun hostAdmitsOneWaitingPeerAndRejectsAnother() = runBlocking {
        // Set before any peer joins, so peer-b and peer-c are put on the waitlist and "host" can
        // answer them.
        server.room("room-1").features.apply { hosts += "host"; waitingRoom = true }
        val hostSocket = connect("host")
        join(hostSocket)
        val host = WaitlistHostSocketHandler(hostSocket)
        val events = LinkedBlockingQueue<WaitlistEvent>()
        host.events().onEach { events.add(it) }.launchIn(scope)
        // Gives the collector launched on the IO scope 200 ms of real time to start before peers
        // join.
        Thread.sleep(200)

        val first = connect("peer-b")
        val second = connect("peer-c")
        val firstOutcome = outcome(first)
        val secondOutcome = outcome(second)
        // Each waitlisted join sends the host a full Update: one entry after peer-b and two after
        // peer-c, in the join order fetchWaitlist also returns.
        assertTrue(JoinRoomResponse.ADAPTER.decode(join(first)!!).peer!!.waitlisted)
        assertEquals(WaitlistEvent.Update(listOf(WaitlistEntry("peer-b"))), events.next())
        assertTrue(JoinRoomResponse.ADAPTER.decode(join(second)!!).peer!!.waitlisted)
        assertEquals(2, (events.next() as WaitlistEvent.Update).items.size)
        assertEquals(listOf("peer-b", "peer-c"), (host.fetchWaitlist() as RoomResult.Success).value.map { it.id })

        // Each answer succeeds for the host, reaches only the answered peer's subscription, and
        // takes that peer off the host's list with a Removed event.
        assertEquals(RoomResult.Success(Unit), host.acceptRequests(listOf("peer-b")))
        assertEquals("accepted", firstOutcome.next())
        assertEquals(WaitlistEvent.Removed("peer-b"), events.next())
        assertEquals(RoomResult.Success(Unit), host.rejectRequests(listOf("peer-c")))
        assertEquals("rejected", secondOutcome.next())
        assertEquals(WaitlistEvent.Removed("peer-c"), events.next())

        // The admitted peer now joins; the rejected one keeps waiting for nobody.
        assertEquals(listOf("host"), JoinRoomResponse.ADAPTER.decode(join(first)!!).peerIds)
        assertTrue((host.fetchWaitlist() as RoomResult.Success).value.isEmpty())
    }

    @Test
    fun requestsOfAPeerThatIsNoHostFail() = runBlocking {
        // peer-b is not in hosts, so the host requests made through its socket each return
        // Failure, even for accepting itself.
        server.room("room-1").features.hosts += "host"
        val peer = connect("peer-b")
        join(peer)
        val handler = WaitlistHostSocketHandler(peer)
        assertTrue(handler.fetchWaitlist() is RoomResult.Failure)
        assertTrue(handler.acceptRequests(listOf("peer-b")) is RoomResult.Failure)
    }
}
