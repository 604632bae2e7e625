package app.call

import app.hive.HiveSFUSocketHandler
import app.state.HiveProducer
import app.state.HiveTransport
import app.state.ProduceParams
import hive.handlers.HiveUnifiedPlan
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import listeners.MeetingListener
import media.edge.CloseProducerRequest
import media.edge.CloseProducerResponse
import media.edge.ToggleConsumerRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sdp.SdpMessage
import sdp.SdpTarget
import webrtc.events.MediaKind
import webrtc.events.MediaTrack
import webrtc.events.OfferOptions
import webrtc.events.PeerConnection
import webrtc.events.RtcConfiguration
import webrtc.events.SdpType
import webrtc.events.SessionDescription
import webrtc.events.StreamInfo
import webrtc.events.TransceiverDirection
import webrtc.events.VideoStreamTrack

@RunWith(RobolectricTestRunner::class)
class MediaHiveTest {
    private val scope = CoroutineScope(Dispatchers.Unconfined)

    /** The media server's side: answers each offer on the publisher connection it keeps. */
    private class Server : HiveSFUSocketHandler {
        val publisher = PeerConnection(RtcConfiguration())
        val closed = mutableListOf<String>()
        val toggles = mutableListOf<ToggleConsumerRequest>()

        suspend fun answer(offer: SessionDescription): SessionDescription {
            publisher.setRemoteDescription(offer)
            return publisher.createAnswer(OfferOptions())
        }

        override suspend fun toggleConsumer(request: ToggleConsumerRequest) {
            toggles.add(request)
        }

        override suspend fun closeProducer(request: CloseProducerRequest): CloseProducerResponse {
            closed.add(request.producer_id)
            val offer = request.description!!
            assertEquals(SdpTarget.PUBLISHER, offer.target)
            val answer = answer(SessionDescription(SdpType.Offer, offer.sdp))
            return CloseProducerResponse(SdpMessage(SdpTarget.PUBLISHER, "answer", answer.sdp))
        }
    }

    @After
    fun stop() = scope.cancel()

    @Test
    fun publishesMicCamAndScreenThenUnpublishes() = runBlocking {
        val server = Server()
        val updates = mutableListOf<String>()
        val hive = MediaHive(scope, server, listOf(object : MeetingListener {
            override fun onVideoUpdate(enabled: Boolean) { updates.add("video $enabled") }
            override fun onAudioUpdate(enabled: Boolean) { updates.add("audio $enabled") }
        }))
        val transport = HiveTransport("send", TransceiverDirection.SendOnly, HiveUnifiedPlan(scope, MediaLogger()), scope, MediaLogger())
        transport.init()
        suspend fun publish(id: String, track: MediaTrack): HiveProducer =
            transport.produce(ProduceParams(track, StreamInfo("self"), null, null, null, null, null, null)) { offer, _ ->
                id to server.answer(offer)
            }
        val mic = publish("mic", MediaTrack.create(MediaKind.Audio))
        val cam = publish("cam", MediaTrack.create(MediaKind.Video))
        val screen = publish("screen", MediaTrack.create(MediaKind.Video))
        hive.shareMic(mic)
        hive.shareCam(cam)
        hive.shareScreen(screen)
        assertEquals(listOf("audio true", "video true"), updates)
        assertEquals(3, server.publisher.transceivers().count { it.sender.track != null })

        val facing = (cam.getTrack() as VideoStreamTrack)
        hive.switchCamera()
        assertFalse(facing.native.facingFront)

        // Closing a producer asks the server, whose answer the producer's transport applies.
        cam.close("user")
        mic.close("user")
        assertEquals(listOf("cam", "mic"), server.closed)
        assertEquals(listOf("audio true", "video true", "video false", "audio false"), updates)
        // Only the screen share is still sent.
        assertEquals(1, transport.handler.transceivers().size)
    }

    @Test
    fun pausingAConsumerTellsTheServerAndStopsItsTrack() = runBlocking {
        val server = Server()
        val hive = MediaHive(scope, server, listOf())
        val transport = HiveTransport("recv", TransceiverDirection.RecvOnly, HiveUnifiedPlan(scope, MediaLogger()), scope, MediaLogger())
        transport.init()
        val cam = MediaTrack.create(MediaKind.Video)
        val sfu = PeerConnection(RtcConfiguration())
        sfu.addTransceiver(cam, MediaKind.Video, webrtc.events.TransceiverInit(TransceiverDirection.SendOnly, listOf(StreamInfo("peer-2"))))
        transport.answer(sfu.createOffer(OfferOptions()))
        val consumer = transport.consume(app.state.TransportConfig(consumerId = "c-1", producerId = "p-1", producingPeerId = "peer-2",
            kind = MediaKind.Video, paused = false, appData = mapOf(), trackId = cam.id))

        hive.handlePauseConsumer(consumer, ToggleConsumerRequest("c-1", pause = true))
        assertTrue(consumer.paused)
        assertFalse(consumer.track.enabled)
        hive.handleResumeConsumer(consumer, ToggleConsumerRequest("c-1", pause = false))
        assertTrue(consumer.track.enabled)
        assertEquals(listOf(true, false), server.toggles.map { it.pause })
        assertEquals(ToggleConsumerRequest("c-1", true), ToggleConsumerRequest.ADAPTER.decode(ToggleConsumerRequest.ADAPTER.encode(server.toggles[0])))
    }
}
