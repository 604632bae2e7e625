/*
 * Tests HiveTransport over an in-process PeerConnection engine. Each test builds a transport for
 * one direction on an Unconfined scope, collects its events() into a list, then calls init.
 * Negotiation is completed locally: answer lets a fresh PeerConnection answer an offer, and sfu
 * plays the far side that offers tracks to a receiving transport. Unconfined starts collectors in
 * the calling thread, and the tests read the event lists right after each triggering call without
 * waiting. The scope is cancelled after each test, ending every collector launched on it.
 */
package app.state

import app.call.MediaLogger
import hive.handlers.HiveUnifiedPlan
import hive.handlers.SessionResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import webrtc.events.MediaKind
import webrtc.events.MediaTrack
import webrtc.events.OfferOptions
import webrtc.events.PeerConnection
import webrtc.events.RtcConfiguration
import webrtc.events.SdpType
import webrtc.events.SessionDescription
import webrtc.events.StreamInfo
import webrtc.events.TransceiverDirection
import webrtc.events.TransceiverInit

@RunWith(RobolectricTestRunner::class)
class HiveTransportTest {
    private val scope = CoroutineScope(Dispatchers.Unconfined)
    /** The SFU's side of each connection. */
    private val sfu = PeerConnection(RtcConfiguration())

    @After
    fun stop() = scope.cancel()

    private suspend fun transport(direction: TransceiverDirection): Pair<HiveTransport, MutableList<ConsumerEvent>> {
        val transport = HiveTransport("t-" + direction, direction, HiveUnifiedPlan(scope, MediaLogger()), scope, MediaLogger())
        val seen = mutableListOf<ConsumerEvent>()
        // Collection starts before init, so events emitted during init are captured too.
        transport.events().onEach { seen.add(it) }.launchIn(scope)
        transport.init()
        return transport to seen
    }

    /**
     * A fresh peer per offer takes the offer as its remote description before answering, as an
     * answer requires.
     */
    private suspend fun answer(offer: SessionDescription): SessionDescription {
        val far = PeerConnection(RtcConfiguration())
        far.setRemoteDescription(offer)
        return far.createAnswer(OfferOptions())
    }

    /**
     * Takes the result's offer, has it answered, and passes the answer to the result's callback.
     */
    private suspend fun SessionResult.complete() = callback()(answer(offerSdp()))

    @Test
    fun connectionStateReachesTheListeners() = runBlocking {
        val (transport, seen) = transport(TransceiverDirection.SendOnly)
        transport.connect().complete()
        // ICE candidate events are dropped so that only the connection-state sequence is compared.
        val state = { seen.map { it.name }.filter { it != "icecandidate" } }
        assertEquals(listOf("connectionstatechange", "connected", "connectionstatechange"), state())
        assertEquals(ConnectionState.Connected, seen.last().data)
        assertTrue(transport.transportDeferred().await())

        seen.clear()
        // Forcing the engine's ICE state yields "disconnected" and then a state change, after
        // which isConnected is false.
        transport.handler.getPeerConnection().engine.setIceState("disconnected")
        assertEquals(listOf("disconnected", "connectionstatechange"), state())
        assertFalse(transport.isConnected())
    }

    @Test
    fun producerPausesResumesReplacesItsTrackAndCloses() = runBlocking {
        val (transport, _) = transport(TransceiverDirection.SendOnly)
        val mic = MediaTrack.create(MediaKind.Audio)
        // The lambda does the signalling step: it returns the producer id together with an answer
        // to the producer's offer.
        val producer = transport.produce(ProduceParams(mic, StreamInfo("self"), null, null, null, null, null, null)) { offer, _ ->
            "producer-1" to answer(offer)
        }
        // The producer's sender is the connection's only transceiver.
        val sender = transport.handler.getPeerConnection().transceivers().single().sender
        assertFalse(producer.isPaused())
        assertEquals(mic, sender.track)
        val events = mutableListOf<ConsumerEvent>()
        producer.getEvents().onEach { events.add(it) }.launchIn(scope)

        // Pausing disables the mic and detaches it from the sender; resume reverses both.
        producer.pause()
        assertTrue(producer.isPaused())
        assertFalse(mic.enabled)
        assertNull(sender.track)
        producer.resume()
        assertTrue(mic.enabled)
        assertEquals(mic, sender.track)

        val other = MediaTrack.create(MediaKind.Audio)
        // replaceTrack updates both the sender's track and the producer's own track.
        producer.replaceTrack(other)
        assertEquals(other, sender.track)
        assertEquals(other, producer.getTrack())

        producer.close("user")
        // The replaced track and then the closed one are stopped, each telling that it ended.
        assertEquals(listOf("pause", "resume", "trackended", "trackended", "close"), events.map { it.name })
        // The close event's data holds an offer whose media direction is inactive.
        val close = events.last().data as Map<*, *>
        assertTrue((close["offerSdp"] as SessionDescription).sdp.contains("a=inactive"))
        // Once closed, the producer refuses to replace its track.
        assertTrue(runCatching { producer.replaceTrack(MediaTrack.create(MediaKind.Audio)) }.isFailure)
    }

    @Test
    fun aRemoteTrackBecomesAConsumerThatPausesAndResumes() = runBlocking {
        val (transport, seen) = transport(TransceiverDirection.RecvOnly)
        val cam = MediaTrack.create(MediaKind.Video)
        // The far side sends one video track in stream "peer-2", which becomes the producing
        // peer's id.
        sfu.addTransceiver(cam, MediaKind.Video, TransceiverInit(TransceiverDirection.SendOnly, listOf(StreamInfo("peer-2"))))
        // A full round is run: the offer is set locally on sfu, the transport answers, and the
        // answer is set back on sfu, so the track exists on the transport before consume.
        sfu.setRemoteDescription(transport.answer(sfu.createOffer(OfferOptions()).also { sfu.setLocalDescription(it) }))

        // The config names the received track by id, so consume can find it.
        val consumer = transport.consume(config("c-1", cam.id))
        assertEquals("c-1", consumer.consumerId)
        assertEquals(MediaKind.Video, consumer.kind)
        assertEquals(consumer, transport.consumerMap()["c-1"])
        // The device keys its producers by producing peer id.
        assertTrue(transport.device().producers.containsKey("peer-2"))
        assertEquals("newconsumer", seen.last { it.name == "newconsumer" }.name)

        consumer.pause()
        assertTrue(consumer.paused)
        assertFalse(consumer.track.enabled)
        consumer.resume()
        assertTrue(consumer.track.enabled)
        consumer.close("done")
        // Closing the consumer removes it from the transport's map.
        assertFalse(transport.consumerMap().containsKey("c-1"))
    }

    @Test
    fun aConsumerOfAnEndedTrackFails() = runBlocking {
        val (transport, _) = transport(TransceiverDirection.RecvOnly)
        val cam = MediaTrack.create(MediaKind.Video)
        sfu.addTransceiver(cam, MediaKind.Video, TransceiverInit(TransceiverDirection.SendOnly, listOf(StreamInfo("peer-2"))))
        val offer = sfu.createOffer(OfferOptions())
        transport.answer(offer)
        // The received track is stopped before consume, so consume fails with a ConsumerException
        // carrying the options, and no consumer is registered.
        transport.handler.getPeerConnection().engine.transceivers.single().track!!.stop()
        val error = runCatching { transport.consume(config("c-2", cam.id)) }.exceptionOrNull()
        assertTrue(error is ConsumerException)
        assertEquals("c-2", (error as ConsumerException).options.consumerId)
        assertTrue(transport.consumerMap().isEmpty())
    }

    @Test
    fun aTrackWithoutAStreamFailsItsConsumerAtOnce() = runBlocking {
        val (transport, _) = transport(TransceiverDirection.RecvOnly)
        sfu.addTransceiver(MediaTrack.create(MediaKind.Video), MediaKind.Video, TransceiverInit(TransceiverDirection.SendOnly, listOf(StreamInfo("peer-2"))))
        // The offered track names no stream, so it arrives without one.
        val offer = sfu.createOffer(OfferOptions()).sdp.replace(Regex("a=msid:[^\r]*\r\n"), "")
        // The edited offer is answered as-is, so the transport receives a track with no stream.
        transport.answer(SessionDescription(SdpType.Offer, offer))
        val trackId = transport.handler.getPeerConnection().engine.transceivers.single().track!!.id
        val started = System.currentTimeMillis()
        val error = runCatching { transport.consume(config("c-3", trackId)) }.exceptionOrNull()
        assertTrue(error is ConsumerException)
        // The 5 000 ms bound checks that consume fails without a long wait on the missing stream.
        assertTrue(System.currentTimeMillis() - started < 5_000)
    }

    @Test
    fun chunkedDataChannelMessagesAreReassembledByMessage() = runBlocking {
        val (transport, seen) = transport(TransceiverDirection.RecvOnly)
        // Opens a data channel from the far side, as a remote peer would.
        val channel = transport.handler.getPeerConnection().engine.openRemoteDataChannel("dyte")
        val first = """{"type":"chat","payload":{"text":"hello there"}}"""
        val second = """{"type":"poll","payload":{"votes":3}}"""
        // Each chunk carries the message id, chunk count, chunk index and a slice of text.
        // JsonPrimitive escapes the quotes inside the slice.
        fun chunk(id: String, text: String, index: Int, count: Int) =
            """{"id":"$id","count":$count,"chunkIndex":$index,"chunk":${JsonPrimitive(text)}}""".toByteArray()
        // Two messages interleaved, the first one's chunks out of order.
        channel.deliver(chunk("a", first.substring(20), 1, 2))
        channel.deliver(chunk("b", second.substring(0, 10), 0, 2))
        channel.deliver(chunk("a", first.substring(0, 20), 0, 2))
        channel.deliver("not json".toByteArray())
        channel.deliver(chunk("b", second.substring(10), 1, 2))

        // Each datachannel event carries the reassembled message under parsedMessage.
        val messages = seen.filter { it.name == "datachannel" }.map { (it.data as Map<*, *>)["parsedMessage"] as DCMessage }
        assertEquals(listOf("chat", "poll"), messages.map { it.type })
        assertEquals(JsonPrimitive("hello there"), messages[0].payload["text"])
        assertEquals(JsonPrimitive(3), messages[1].payload["votes"])
        // Completed messages leave nothing buffered.
        assertTrue(transport.chunks().isEmpty())
    }

    /**
     * producingPeerId matches the stream the far side offers.
     */
    private fun config(consumerId: String, trackId: String) = TransportConfig(
        consumerId = consumerId, producerId = "p-1", producingPeerId = "peer-2", kind = MediaKind.Video,
        paused = false, appData = mapOf(), trackId = trackId,
    )
}
