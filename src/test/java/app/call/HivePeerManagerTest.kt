/*
 * Runs HivePeerManager against an in-process MeetingServer over real socket services, with two
 * peers in one room. One peer publishes or consumes, and the other's room broadcasts are collected
 * into blocking queues that are read one at a time with next. The peer helper connects, joins and
 * then sets up transports, in that order. The tests cover producing and closing mic, camera and
 * screen tracks, consuming, pausing and resuming a remote producer, cleanup after a peer leaves, a
 * refused consume and the join-complete listing.
 */
package app.call

import android.app.Activity
import app.files.AndroidPlatform
import app.files.PermissionRequester
import app.files.PlatformUtils
import app.files.UtilsProvider
import app.files.WebViewController
import app.hive.DefaultHiveNodeSocketHandler
import app.hive.DefaultHiveSFUSocketHandler
import kotlinx.serialization.json.Json
import media.edge.PeerJoinRequest
import org.robolectric.Robolectric
import app.state.ConsumerRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import listeners.MeetingListener
import media.edge.PeerProducerCloseBroadcast
import media.edge.PeerProducerCreateBroadcast
import media.edge.SelectedPeersDiffResponse
import media.producer.ProducerKind
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import socketservice.SocketEvent
import socketservice.SocketMessageListener
import socketservice.SocketService
import socketservice.SockratesSocketService
import standin.MeetingServer
import standin.consumersOf
import webrtc.events.MediaKind
import webrtc.events.MediaTrack
import java.util.Collections
import java.util.concurrent.LinkedBlockingQueue
import testing.next
import testing.eventually

@RunWith(RobolectricTestRunner::class)
class HivePeerManagerTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own server, scope and room.
     */
    private val server = MeetingServer().start()
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the others that the managers
     * start in this scope.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    private val services = mutableListOf<SockratesSocketService>()
    /**
     * Synchronized because listener callbacks append from coroutines on Dispatchers.Default while
     * the test thread reads.
     */
    private val updates = Collections.synchronizedList(mutableListOf<String>())

    @After
    fun tearDown() {
        // Sockets are disconnected before the scope is cancelled and the server is stopped.
        runBlocking { services.forEach { it.disconnect() } }
        scope.cancel()
        server.stop()
    }

    /** A peer that has joined the room, with its media manager's transports set up. */
    private suspend fun peer(id: String): Pair<HivePeerManager, SocketService> {
        val service = SockratesSocketService("meeting.test", id, "room-1", "token", true).also { services += it }
        service.connect()
        nodeHandler(service).sendJoinRoomRequest(PeerJoinRequest("name of $id"))
        val manager = HivePeerManager(scope, DefaultHiveSFUSocketHandler(service), service, listOf(object : MeetingListener {
            override fun onVideoUpdate(enabled: Boolean) { updates.add("video $enabled") }
            override fun onAudioUpdate(enabled: Boolean) { updates.add("audio $enabled") }
        }))
        manager.init()
        manager.setupTransports(emptyList())
        return manager to service
    }

    private fun nodeHandler(service: SocketService): DefaultHiveNodeSocketHandler {
        // A Robolectric activity backs the AndroidPlatform. Every UtilsProvider method throws, so
        // any use of them on the join path would fail.
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        val platform = AndroidPlatform(activity, object : UtilsProvider {
            override fun getPlatformUtils(): PlatformUtils = throw UnsupportedOperationException()
            override fun permissionUtils(): PermissionRequester = throw UnsupportedOperationException()
            override fun createWebViewController(): WebViewController = throw UnsupportedOperationException()
        })
        return DefaultHiveNodeSocketHandler(service, Json, platform)
    }

    /**
     * The listener is registered before the queue is returned, so broadcasts that arrive before
     * the test reads them are kept. A null payload is stored as an empty array, because
     * LinkedBlockingQueue rejects null.
     */
    private fun received(service: SocketService, event: Int) = LinkedBlockingQueue<ByteArray>().also { queue ->
        service.addMessageListener(event, object : SocketMessageListener {
            override fun onMessage(event: Int, id: String, payload: ByteArray?) {
                queue.add(payload ?: ByteArray(0))
            }
        })
    }

    @Test
    fun publishesMicCamAndScreenThenUnpublishesAndTheOtherPeerIsTold() = runBlocking {
        val (self, _) = peer("peer-a")
        val (_, other) = peer("peer-b")
        // All three queues are registered before anything is produced, so no broadcast is missed.
        val created = received(other, SocketEvent.RoomEvent.PEER_PRODUCER_CREATE_BROADCAST.id)
        val closed = received(other, SocketEvent.RoomEvent.PEER_PRODUCER_CLOSE_BROADCAST.id)
        val diffs = received(other, SocketEvent.RoomEvent.SELECTED_PEER_DIFF.id)
        val mic = MediaTrack.create(MediaKind.Audio)
        val cam = MediaTrack.create(MediaKind.Video)
        self.shareMic(mic)
        self.shareCam(cam)
        // The third video track, passed with null, is the one the screenShare flags below mark as
        // the screen share.
        self.produceTrack(MediaTrack.create(MediaKind.Video), null)

        // Reads exactly three create broadcasts, in the order they were produced: mic, cam,
        // screen.
        val producers = List(3) { PeerProducerCreateBroadcast.ADAPTER.decode(created.next()) }
        assertEquals(listOf("peer-a"), producers.map { it.peerId }.distinct())
        assertEquals(listOf(ProducerKind.AUDIO, ProducerKind.VIDEO, ProducerKind.VIDEO), producers.map { it.producer!!.kind })
        assertEquals(listOf(false, false, true), producers.map { it.producer!!.screenShare })
        // Producing yields a single selected-peer diff entry with priority 1.
        assertEquals(1, SelectedPeersDiffResponse.ADAPTER.decode(diffs.next()).entries.single().priority)
        assertEquals(mic to cam, self.getSelfTracks())
        assertTrue(self.isScreenSharing())

        // Each close is told to the other peer before the next one starts.
        val gone = listOf(suspend { self.stopProducer(cam) }, suspend { self.stopProducer(mic) }, suspend { self.cleanupProducers() }).map {
            it()
            PeerProducerCloseBroadcast.ADAPTER.decode(closed.next()).producer!!.producerId
        }
        // Indices 1, 0 and 2 into the create broadcasts are cam, mic and screen, the order in
        // which the closes ran.
        assertEquals(listOf(1, 0, 2).map { producers[it].producer!!.producerId }, gone)
        val diff = SelectedPeersDiffResponse.ADAPTER.decode(diffs.next()).entries.single()
        // After the last close, the diff entry drops peer-a to priority -1.
        assertEquals("peer-a" to -1, diff.peer_id to diff.priority)
        // Waits for four updates: two from sharing and two from unsharing.
        eventually { updates.size == 4 }
        // The unshare notices come from the producers' own coroutines, in either order.
        assertEquals(listOf("audio true", "video true"), updates.take(2))
        assertEquals(setOf("video false", "audio false"), updates.drop(2).toSet())
        assertFalse(self.isScreenSharing())
    }

    @Test
    fun consumesARemoteProducerThenPausesAndResumesIt() = runBlocking {
        val (publisher, _) = peer("peer-a")
        val (self, service) = peer("peer-b")
        val created = received(service, SocketEvent.RoomEvent.PEER_PRODUCER_CREATE_BROADCAST.id)
        publisher.shareCam(MediaTrack.create(MediaKind.Video))
        val producerId = PeerProducerCreateBroadcast.ADAPTER.decode(created.next()).producer!!.producerId

        self.consumePeer("peer-a")
        // consumePeer maps the remote producer id to a consumer id; getValue throws if no consumer
        // was recorded for it.
        val consumerId = self.getProducerIdToConsumerIdMap().getValue(producerId)
        val consumer = self.getConsumers().getValue(consumerId)
        assertEquals(MediaKind.Video, consumer.kind)
        assertEquals(producerId, consumer.producerId)
        // The server records one consumer for peer-b, with false as its paused flag.
        assertEquals(mapOf(consumerId to false), server.consumersOf("peer-b"))

        self.pauseConsumer(consumerId)
        // The pause reaches the server asynchronously, so this polls until the server's flag and
        // the local consumer agree.
        eventually { server.consumersOf("peer-b")[consumerId] == true && consumer.paused }
        // A paused consumer's track is disabled, and resuming enables it again.
        assertFalse(consumer.track.enabled)
        self.resumeConsumer(consumerId)
        eventually { server.consumersOf("peer-b")[consumerId] == false && !consumer.paused }
        assertTrue(consumer.track.enabled)
    }

    @Test
    fun theConsumersOfAPeerThatLeftAreClosed() = runBlocking {
        val (publisher, _) = peer("peer-a")
        val (self, service) = peer("peer-b")
        val created = received(service, SocketEvent.RoomEvent.PEER_PRODUCER_CREATE_BROADCAST.id)
        publisher.shareMic(MediaTrack.create(MediaKind.Audio))
        created.next()
        self.consumePeer("peer-a")
        assertEquals(1, server.consumersOf("peer-b").size)

        // onPeerLeft clears the local consumers at once, while the server's record is polled until
        // it clears.
        self.onPeerLeft("peer-a")
        assertTrue(self.getConsumers().isEmpty())
        eventually { server.consumersOf("peer-b").isEmpty() }
    }

    @Test
    fun aConsumerTheServerRefusesIsNotRecorded() = runBlocking {
        peer("peer-a")
        val (self, _) = peer("peer-b")
        // No producer has this id, so the server refuses the request and nothing is recorded in
        // either map.
        self.consume(ConsumerRequest(null, "no-such-producer", "peer-a", MediaKind.Video, false, mapOf()))
        assertTrue(self.getConsumers().isEmpty())
        assertTrue(self.getProducerIdToConsumerIdMap().isEmpty())
    }

    @Test
    fun joinCompleteListsTheOtherPeersWithTheirProducers() = runBlocking {
        val (publisher, _) = peer("peer-a")
        // peer-a shares its mic before peer-b joins, so peer-b's join-complete response lists
        // peer-a with one audio producer and as an audio peer.
        publisher.shareMic(MediaTrack.create(MediaKind.Audio))
        val (_, service) = peer("peer-b")
        val joined = nodeHandler(service).getJoinCompleteResponse()!!
        val peer = joined.peers.single()
        assertEquals("peer-a" to "name of peer-a", peer.peerId to peer.displayName)
        assertEquals(listOf(ProducerKind.AUDIO), peer.producers.map { it.kind })
        assertEquals(listOf("peer-a"), joined.selectedPeers!!.audioPeers)
    }
}
