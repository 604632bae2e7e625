/*
 * Robolectric tests of Transport over a HiveUnifiedPlan handler. They use the webrtc events
 * PeerConnection so that a second connection can answer as the far side. connected wires the test
 * up as the transport's owner. One collector copies every event except produce traffic into
 * events, and another answers each produce with a returnProduce built from a real answer. Only
 * after both have subscribed does connected init, wait for the handler's ICE state subscriber,
 * connect, and feed the answer back. Tests then read events in order with next, covering connect
 * parameters and state changes, producer requests run on the handler, and handler errors reaching
 * the requester.
 */
package app.media

import app.call.MediaLogger
import hive.handlers.HiveUnifiedPlan
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import webrtc.events.Encoding
import webrtc.events.MediaKind
import webrtc.events.MediaTrack
import webrtc.events.OfferOptions
import webrtc.events.PeerConnection
import webrtc.events.RtcConfiguration
import webrtc.events.SessionDescription
import webrtc.events.TransceiverDirection
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class TransportTest {
    /**
     * SupervisorJob keeps one failed collector from cancelling the others; tearDown cancels the
     * whole scope.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    private val handler = HiveUnifiedPlan.createFactory(MediaLogger())()
    private val transport = Transport("send", handler, scope, MediaLogger())
    /**
     * Filled by coroutines on Dispatchers.Default and drained on the test thread, hence a blocking
     * queue.
     */
    private val events = LinkedBlockingQueue<TransportEvent>()

    @After
    fun tearDown() = scope.cancel()

    /** The far side (the SFU) answers an offer. */
    private suspend fun answer(offer: SessionDescription): SessionDescription {
        // A fresh connection for each call takes the offer as its remote description and creates
        // the answer, playing the server.
        val remote = PeerConnection(RtcConfiguration())
        remote.setRemoteDescription(offer)
        return remote.createAnswer(OfferOptions())
    }

    /**
     * Ten seconds without an event fails the test instead of letting it hang.
     */
    private fun next(): TransportEvent = events.poll(10, TimeUnit.SECONDS) ?: error("nothing arrived")

    /** A connected transport whose owner answers each "produce" as the server would. */
    private suspend fun connected() {
        // UNDISPATCHED starts collecting before launch returns, so no event emitted afterwards is
        // missed.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            transport.events().filter { it.name != "produce" && it.name != "returnProduce" }.collect { events.add(it) }
        }
        transport.events().filter { it.name == "produce" }.onEach {
            val answer = answer(it.data!!["offer"] as SessionDescription)
            // The producer id is built from the kind, for example producer-Video for a video
            // track, which the produce test checks.
            transport.events().emit(TransportEvent("returnProduce", mapOf("id" to "producer-${it.data!!["kind"]}", "answer" to answer)))
        }.launchIn(scope).also { transport.events().subscriptionCount.first { it == 2 } }
        transport.init()
        // The handler follows the ICE states from a coroutine of its own: wait until it listens.
        handler.getPeerConnection().iceConnectionState.subscriptionCount.first { it > 0 }
        // connect gives the local offer and a callback, and passing the far side's answer to that
        // callback completes the connection.
        val session = transport.connect()
        session.callback()(answer(session.offerSdp()))
    }

    @Test
    fun connectGivesTheDtlsParametersAndEachNewConnectionState() = runBlocking {
        connected()
        val connect = next()
        assertEquals("connect", connect.name)
        val dtls = connect.data!!["dtlsParameters"] as DtlsParameters
        assertEquals("actpass", dtls.role)
        assertEquals("sha-256", dtls.fingerprint!!.algorithm)
        // After connect, the connection states arrive as connecting, then connected.
        assertEquals(listOf("connecting", "connected"), List(2) { next().data!!["state"] })

        // Completed is connected again, so nothing is told until the state changes.
        handler.getPeerConnection().engine.setIceState("completed")
        // Only disconnected is reported, since completed was treated as connected and changed
        // nothing.
        handler.getPeerConnection().engine.setIceState("disconnected")
        assertEquals("connectionstatechange" to "disconnected", next().let { it.name to it.data!!["state"] })
    }

    @Test
    fun producerRequestsRunOnTheHandler() = runBlocking {
        connected()
        val cam = MediaTrack.create(MediaKind.Video)
        // Two encodings give the sender the rids low and high.
        val producer = transport.produce(cam, listOf(Encoding("low"), Encoding("high")))
        assertEquals("producer-Video", producer.id)
        // The transceiver is looked up by the producer's local id, so the test can check what each
        // request changed on it.
        val transceiver = handler.transceivers().getValue(producer.localId)
        withTimeout(10_000) {
            val other = MediaTrack.create(MediaKind.Video)
            // The replacetrack request answers with its own name and puts the new track on the
            // sender.
            assertEquals("@replacetrack", producer.request("@replacetrack", mapOf("track" to other)))
            assertEquals(other, transceiver.sender.track)

            producer.request("@setrtpencodingparameters", mapOf("params" to Encoding(maxBitrateBps = 500_000)))
            producer.request("@setmaxspatiallayer", mapOf("spatialLayer" to 0))
            // Spatial layer 0 leaves only the first encoding, low, active. The bitrate from the
            // earlier request applies to both encodings.
            assertEquals(listOf("low" to true, "high" to false), transceiver.sender.encodings.map { it.rid to it.active })
            assertEquals(listOf(500_000, 500_000), transceiver.sender.encodings.map { it.maxBitrateBps })
            val stats = producer.request("@getstats") as List<*>
            // The stats carry the mid of the producer's transceiver.
            assertEquals(listOf(transceiver.mid), stats.map { (it as Map<*, *>)["mid"] })
        }

        producer.close("done")
        // Earlier events are skipped until producerClose arrives.
        val closed = generateSequence { next() }.first { it.name == "producerClose" }
        assertEquals("producer-Video", closed.data!!["producerId"])
        assertTrue(transport.producers().isEmpty())
        // Closing removes the producer from the transport and leaves its transceiver inactive.
        assertEquals(TransceiverDirection.Inactive, transceiver.direction)
    }

    @Test
    fun aRequestTheHandlerCannotRunGoesToTheErrback() = runBlocking {
        connected()
        // The mid "no-such-mid" matches no transceiver, so the handler cannot run the request.
        val producer = ProducerHolder("producer-1", "no-such-mid", MediaTrack.create(MediaKind.Audio))
        // HandleProducerCoroutine serves this producer's requests on the transport until the loop
        // is cancelled.
        val loop = scope.launch { HandleProducerCoroutine(producer, transport)(this) }
        val error = runCatching { withTimeout(10_000) { producer.request("@replacetrack", mapOf("track" to MediaTrack.create(MediaKind.Audio))) } }
        // The failure is an Error, and the message the requester sees begins with its class name,
        // followed by the text.
        assertEquals("java.lang.Error: Associated RtpTransceiver not found", error.exceptionOrNull()!!.message)
        loop.cancel()
    }

    @Test
    fun aHandlerExceptionGoesToTheErrbackAndTheProducerStillCloses() = runBlocking {
        // A handler that was never set up throws an ordinary exception, not an Error, on each request.
        val bare = Transport("send", HiveUnifiedPlan.createFactory(MediaLogger())(), scope, MediaLogger())
        // Every event from this bare transport is collected, since it has no produce traffic to
        // filter out.
        scope.launch(start = CoroutineStart.UNDISPATCHED) { bare.events().collect { events.add(it) } }
        val producer = ProducerHolder("producer-1", "0", MediaTrack.create(MediaKind.Audio))
        scope.launch { HandleProducerCoroutine(producer, bare)(this) }
        val error = runCatching { withTimeout(10_000) { producer.request("@replacetrack", mapOf("track" to MediaTrack.create(MediaKind.Audio))) } }
        // The requester's message starts with the exception's class name.
        assertTrue(error.exceptionOrNull()!!.message!!.startsWith("kotlin.UninitializedPropertyAccessException"))
        producer.close("done")
        // Even after a failed request, close still emits producerClose.
        assertEquals("producerClose", next().name)
    }
}
