package app.hive

import android.app.Activity
import app.files.AndroidPlatform
import app.files.PermissionRequester
import app.files.PlatformUtils
import app.files.UtilsProvider
import app.files.WebViewController
import app.hive2.StageStatus
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import media.edge.GlobalPeerPinningBroadcast
import media.edge.PeerJoinRequest
import media.edge.PeerLeaveBroadcast
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import peermessages.StageType
import room.RoomPeer
import room.RoomSocketHandler
import socketservice.SocketEvent
import socketservice.SocketMessageListener
import socketservice.SockratesSocketService
import standin.MeetingServer
import standin.features
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The room's peer broadcasts and peer info, as the hive node socket handler and the room socket handler take them. */
@RunWith(RobolectricTestRunner::class)
class RoomPeerBroadcastsTest {
    private val server = MeetingServer().start()
    private val services = mutableListOf<SockratesSocketService>()

    @After
    fun tearDown() {
        runBlocking { services.forEach { it.disconnect() } }
        server.stop()
    }

    private fun nodeHandler(service: SockratesSocketService): DefaultHiveNodeSocketHandler {
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        val platform = AndroidPlatform(activity, object : UtilsProvider {
            override fun getPlatformUtils(): PlatformUtils = throw UnsupportedOperationException()
            override fun permissionUtils(): PermissionRequester = throw UnsupportedOperationException()
            override fun createWebViewController(): WebViewController = throw UnsupportedOperationException()
        })
        return DefaultHiveNodeSocketHandler(service, Json, platform)
    }

    private suspend fun join(id: String): Pair<SockratesSocketService, DefaultHiveNodeSocketHandler> {
        val service = SockratesSocketService("meeting.test", id, "room-1", "token", true).also { services += it }
        service.connect()
        return service to nodeHandler(service).also { it.sendJoinRoomRequest(PeerJoinRequest("name of $id")) }
    }

    private fun <T> LinkedBlockingQueue<T>.next(): T = poll(10, TimeUnit.SECONDS) ?: error("nothing arrived")

    @Test
    fun peerLeaveAndPinReachTheOtherPeersAsTheirWireMessages() = runBlocking {
        val (host, _) = join("peer-a")
        val (_, handler) = join("peer-b")
        server.room("room-1").features.hosts += "peer-a"
        val left = LinkedBlockingQueue<String>()
        val pinned = LinkedBlockingQueue<String>()
        val none = object : SocketMessageListener {
            override fun onMessage(event: Int, id: String, payload: ByteArray?) {}
        }
        handler.subscribeToBroadcasts(none, none, none, none, none,
            object : SocketMessageListener {
                override fun onMessage(event: Int, id: String, payload: ByteArray?) {
                    left.add(PeerLeaveBroadcast.ADAPTER.decode(payload!!).peerId)
                }
            },
            none,
            object : SocketMessageListener {
                override fun onMessage(event: Int, id: String, payload: ByteArray?) {
                    pinned.add(payload?.let { GlobalPeerPinningBroadcast.ADAPTER.decode(it).peerId } ?: "unpinned")
                }
            },
            none,
        )
        app.room.host.HostSocketServiceController(host).pinPeer("peer-b")
        assertEquals("peer-b", pinned.next())
        app.room.host.HostSocketServiceController(host).unpinPeer()
        assertEquals("unpinned", pinned.next())

        host.disconnect()
        assertEquals("peer-a", left.next())
    }

    @Test
    fun peerInfoIsThePeerAsTheRoomKnowsIt() = runBlocking {
        join("peer-a")
        val (service, _) = join("peer-b")
        server.room("room-1").features.stage["peer-a"] = StageType.STAGE_TYPE_ON_STAGE
        val room = RoomSocketHandler(service)
        assertEquals(RoomPeer("peer-a", StageStatus.ON_STAGE), room.getPeerInfo("peer-a"))
        assertNull(room.getPeerInfo("peer-x"))
    }
}
