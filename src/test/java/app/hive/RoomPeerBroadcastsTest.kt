/*
 * Integration tests that run the program's socket service and handlers against a MeetingServer
 * started in-process, which exposes each room's peers and stage features. join connects a
 * SockratesSocketService and sends the join request through a DefaultHiveNodeSocketHandler.
 * Because that request gets no answer, join then polls the server until it records the peer. Every
 * service created goes into services, so tearDown can disconnect it before stopping the server.
 * The tests cover the peer-leave broadcast, a join on a socket that is not open, peer info for an
 * unknown peer, and a whole meeting taking a joining peer's stage status from the room.
 */
package app.hive

import android.app.Activity
import app.files.AndroidPlatform
import app.files.PermissionRequester
import app.files.PlatformUtils
import app.files.UtilsProvider
import app.files.WebViewController
import app.hive2.StageStatus
import app.participant.MeetingInfo
import app.participant.Participant
import core.MeetingFactory
import listeners.DyteParticipantListener
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import media.edge.PeerJoinRequest
import media.edge.PeerLeaveBroadcast
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import peermessages.StageType
import room.RoomSocketHandler
import socketservice.SocketEvent
import socketservice.SocketMessageListener
import socketservice.SocketServiceException
import socketservice.SockratesSocketService
import standin.MeetingServer
import standin.features
import java.util.concurrent.LinkedBlockingQueue
import testing.next

/** The room's peer-leave broadcast and its peer info, as the program's socket handlers and meeting take them. */
@RunWith(RobolectricTestRunner::class)
class RoomPeerBroadcastsTest {
    private val server = MeetingServer().start()
    /**
     * Holds every service a test creates, including ones never connected, so tearDown disconnects
     * them all.
     */
    private val services = mutableListOf<SockratesSocketService>()

    @After
    fun tearDown() {
        runBlocking { services.forEach { it.disconnect() } }
        server.stop()
    }

    private fun nodeHandler(service: SockratesSocketService): DefaultHiveNodeSocketHandler {
        // The activity is only built, not set up, and the platform receives a provider that throws
        // on every call.
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        val platform = AndroidPlatform(activity, object : UtilsProvider {
            override fun getPlatformUtils(): PlatformUtils = throw UnsupportedOperationException()
            override fun permissionUtils(): PermissionRequester = throw UnsupportedOperationException()
            override fun createWebViewController(): WebViewController = throw UnsupportedOperationException()
        })
        // Json here is the default kotlinx Json instance, passed to the handler as its serializer.
        return DefaultHiveNodeSocketHandler(service, Json, platform)
    }

    private suspend fun join(id: String): Pair<SockratesSocketService, DefaultHiveNodeSocketHandler> {
        // The peer id given here is also the key under which the server's room records the peer,
        // which join polls below.
        val service = SockratesSocketService("meeting.test", id, "room-1", "token", true).also { services += it }
        service.connect()
        val handler = nodeHandler(service).also { it.sendJoinRoomRequest(PeerJoinRequest("name of $id")) }
        // The join is sent without an answer: wait until the room has it.
        withTimeout(10_000) { while (server.room("room-1").peers[id]?.joined != true) delay(20) }
        return service to handler
    }

    @Test
    fun aPeerLeavingReachesTheOthersAsPeerLeaveBroadcast() = runBlocking {
        val (gone, _) = join("peer-a")
        val (_, handler) = join("peer-b")
        // A blocking queue lets the socket callback hand the decoded peer id to the test thread.
        val left = LinkedBlockingQueue<String>()
        val none = object : SocketMessageListener {
            override fun onMessage(event: Int, id: String, payload: ByteArray?) {}
        }
        val leave = object : SocketMessageListener {
            override fun onMessage(event: Int, id: String, payload: ByteArray?) {
                left.add(PeerLeaveBroadcast.ADAPTER.decode(payload!!).peerId)
            }
        }
        // The handler takes nine listeners in a fixed order, and only the sixth, leave, records
        // anything. The test therefore relies on that slot receiving the peer-leave broadcast.
        handler.subscribeToBroadcasts(none, none, none, none, none, leave, none, none, none)
        // Disconnecting peer-a's socket is what makes the room broadcast its leave to peer-b.
        gone.disconnect()
        // The decoded PeerLeaveBroadcast must name the peer that disconnected.
        assertEquals("peer-a", left.next())
    }

    @Test
    fun aJoinRequestOnASocketThatIsNotOpenIsThrown() {
        // This service is never connected, so its socket is not open when the join is sent.
        val service = SockratesSocketService("meeting.test", "peer-a", "room-1", "token", true).also { services += it }
        // The exception escapes runBlocking unwrapped, so assertThrows sees SocketServiceException
        // itself.
        assertThrows(SocketServiceException::class.java) { runBlocking { nodeHandler(service).sendJoinRoomRequest(PeerJoinRequest("name")) } }
    }

    @Test
    fun theRoomRefusesInfoOfAPeerItDoesNotHave() = runBlocking {
        val (service, _) = join("peer-a")
        // peer-a's connection asks the room about peer-x, which never joined, and gets null.
        assertNull(RoomSocketHandler(service).getPeerInfo("peer-x"))
    }

    @Test
    fun theMeetingTakesAJoiningPeersStageStatusFromTheRoom() = runBlocking {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Two meetings on the same activity, Ann and Ben, are both initialised for room-1.
        val meetings = listOf("Ann", "Ben").map { name -> MeetingFactory.create(activity).also { it.init(MeetingInfo("room-1", name)) } }
        val (ann, ben) = meetings
        val joined = LinkedBlockingQueue<Participant>()
        try {
            ann.join()
            // The listener is added after Ann has joined, so it sees only later arrivals, here
            // Ben.
            ann.addParticipantListener(object : DyteParticipantListener {
                override fun onJoined(participant: Participant) { joined.add(participant) }
            })
            // The stage entry is set on the server before Ben joins, keyed by Ben's own id, so the
            // room already holds it when his join arrives.
            server.room("room-1").features.stage[ben.self.id] = StageType.STAGE_TYPE_ON_STAGE
            ben.join()
            // StageType.STAGE_TYPE_ON_STAGE on the server must surface as StageStatus.ON_STAGE on
            // the participant Ann is told about.
            assertEquals(ben.self.id to StageStatus.ON_STAGE, joined.next().let { it.id to it.stageStatus })
        } finally {
            // runCatching lets each meeting try to leave even if the other's leave throws.
            meetings.forEach { runCatching { it.leave() } }
        }
    }
}
