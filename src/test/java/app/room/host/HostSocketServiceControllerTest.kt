/*
 * Exercises HostSocketServiceController against a MeetingServer room in which peer-a is made host
 * before joining and peer-b joins as a plain peer. received registers a SocketMessageListener for
 * one event id and returns a queue of raw payloads. Each host action is then checked by decoding
 * what the other side received: JSON for host-control requests, the message ADAPTER for
 * broadcasts. The second test checks that refusals by the server come back as RoomResult.Failure
 * carrying the error code of the attempted action.
 */
package app.room.host

import common.RoomError
import common.RoomErrorCode
import common.RoomResult
import kotlinx.coroutines.runBlocking
import media.edge.HostControlAllRequest
import media.edge.HostControlPeerRequest
import media.edge.GlobalPeerPinningBroadcast
import media.edge.PeerLeaveBroadcast
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import socketservice.SocketEvent
import socketservice.SocketMessageListener
import socketservice.SockratesSocketService
import standin.MeetingServer
import standin.features
import java.util.concurrent.LinkedBlockingQueue
import testing.next

/** Host controls over the socket service against the stand-in: a host and a peer in one room. */
@RunWith(RobolectricTestRunner::class)
class HostSocketServiceControllerTest {
    private val server = MeetingServer().start()
    private val sockets = mutableListOf<SockratesSocketService>()

    @After
    fun tearDown() {
        runBlocking { sockets.forEach { it.disconnect() } }
        sockets.forEach { it.reset() }
        server.stop()
    }

    /**
     * The socket is recorded before connecting, so tearDown still reaches it if connect or join
     * fails.
     */
    private suspend fun join(peerId: String) =
        SockratesSocketService("meeting.test", peerId, "room-1", "token", true).also {
            sockets += it
            it.connect()
            it.request(SocketEvent.RoomEvent.JOIN_ROOM.id, peerId.toByteArray())
        }

    /**
     * A null payload is queued as an empty array, so next() returns even for an event without a
     * body.
     */
    private fun SockratesSocketService.received(event: Int) = LinkedBlockingQueue<ByteArray>().also { queue ->
        addMessageListener(event, object : SocketMessageListener {
            override fun onMessage(event: Int, id: String, payload: ByteArray?) {
                queue.add(payload ?: ByteArray(0))
            }
        })
    }

    @Test
    fun hostMutesAllPinsAndKicksAPeer() = runBlocking {
        // peer-a is listed as host before it joins, so the server already treats it as host when
        // it enters.
        server.room("room-1").features.hosts += "peer-a"
        val host = HostSocketServiceController(join("peer-a"))
        val peer = join("peer-b")
        // sockets[0] is the host's socket, so this queue records peer-b leaving as the host sees
        // it. All queues are registered before any action so no message is missed.
        val left = sockets[0].received(SocketEvent.RoomEvent.PEER_LEAVE_BROADCAST.id)
        val mutedAll = peer.received(SocketEvent.HostEvent.HOST_CONTROL_ALL_PEERS.id)
        val muted = peer.received(SocketEvent.HostEvent.HOST_CONTROL_PEER.id)
        val pinned = peer.received(SocketEvent.RoomEvent.GLOBAL_PEER_PIN_BROADCAST.id)
        val kicked = peer.received(SocketEvent.KickEvent.KICK.id)

        assertEquals(RoomResult.Success(Unit), host.muteAllAudio(null))
        // muteAllAudio(null) arrives with audioMute true and muteAllPeers false, so a null
        // argument is sent as false.
        assertEquals(HostControlAllRequest(videoMute = false, audioMute = true, muteAllPeers = false), HostControlAllRequest.json.decode(mutedAll.next()))
        assertEquals(RoomResult.Success(Unit), host.muteVideo("peer-b"))
        assertEquals(true, HostControlPeerRequest.json.decode(muted.next()).videoMute)

        // A pin is broadcast to the peer and also stored in the room's features.
        assertEquals(RoomResult.Success(Unit), host.pinPeer("peer-b"))
        assertEquals("peer-b", GlobalPeerPinningBroadcast.ADAPTER.decode(pinned.next()).peerId)
        assertEquals("peer-b", server.room("room-1").features.pinnedPeerId)
        assertEquals(RoomResult.Success(Unit), host.unpinPeer())
        // Unpinning broadcasts an empty peer id.
        assertEquals("", GlobalPeerPinningBroadcast.ADAPTER.decode(pinned.next()).peerId)

        assertEquals(RoomResult.Success(Unit), host.kickPeer("peer-b"))
        // The kicked peer receives KICK, and the host then sees peer-b's leave broadcast.
        kicked.next()
        assertEquals("peer-b", PeerLeaveBroadcast.ADAPTER.decode(left.next()).peerId)
    }

    @Test
    fun hostActionsRefusedByTheServerComeBackAsTheActionsError() = runBlocking {
        server.room("room-1").features.hosts += "peer-a"
        val host = HostSocketServiceController(join("peer-a"))
        val peer = HostSocketServiceController(join("peer-b"))

        // peer-b is not a host, so the server refuses, and the failure carries Mute_All_Audio.
        assertEquals(RoomResult.Failure(RoomError(RoomErrorCode.Mute_All_Audio)), peer.muteAllAudio(true))
        // The host's request for the unknown peer-x is refused as well, reported as Mute_Audio.
        assertEquals(RoomResult.Failure(RoomError(RoomErrorCode.Mute_Audio)), host.muteAudio("peer-x"))
    }
}
