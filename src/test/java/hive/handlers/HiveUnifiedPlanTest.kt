/*
 * Tests HiveUnifiedPlan by answering its offers with a second PeerConnection that plays the far
 * side. A send handler is set up, connected with the answer to its first offer, and then given a
 * track. The test checks the rewritten SDP, the reported SSRC and mid, connection-state events,
 * track replacement, stopping and close, in that order. A receive-only handler must refuse to
 * send.
 */
package hive.handlers

import app.call.MediaLogger
import app.state.ConnectionState
import app.state.ConsumerEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sdp.parser.SdpParser
import webrtc.events.MediaKind
import webrtc.events.MediaTrack
import webrtc.events.OfferOptions
import webrtc.events.PeerConnection
import webrtc.events.RtcConfiguration
import webrtc.events.SessionDescription
import webrtc.events.StreamInfo
import webrtc.events.TransceiverDirection

// Under the Android host, as the program runs: the coroutines' Android parts then find it.
@RunWith(RobolectricTestRunner::class)
class HiveUnifiedPlanTest {
    /**
     * Unconfined runs the event collector inline, so events are in `events` as soon as they are
     * emitted; each test cancels the scope at its end.
     */
    private val scope = CoroutineScope(Dispatchers.Unconfined)

    /** The far side (the SFU) answers an offer. */
    private suspend fun answer(offer: SessionDescription): SessionDescription {
        // A fresh remote connection answers each offer, so no answer depends on earlier ones.
        val remote = PeerConnection(RtcConfiguration())
        remote.setRemoteDescription(offer)
        return remote.createAnswer(OfferOptions())
    }

    @Test
    fun sendRestrictsTheSectionToTheCodecAndAppliesTheAnswer() = runBlocking {
        val handler = HiveUnifiedPlan(scope, MediaLogger())
        val events = mutableListOf<ConsumerEvent>()
        // Collection starts before init and connect, so the first connection-state events are not
        // missed.
        handler.getEvents().onEach { events.add(it) }.launchIn(scope)
        handler.init(HandlerOptions(TransceiverDirection.SendOnly))
        val connect = handler.connect()
        // The connect offer is answered and applied before any send.
        connect.callback()(answer(connect.offerSdp()))

        val mic = MediaTrack.create(MediaKind.Audio)
        // opus is requested, with "stereo=1" as an extra fmtp parameter.
        val result = handler.send(SendOptions(mic, StreamInfo("self"), codec = ProduceSettings("opus", listOf("stereo=1"))))
        val sections = SdpParser.parse(result.offer.sdp).media
        // The data channel's section keeps its place and gets no feedback lines.
        assertEquals(listOf("application", "audio"), sections.map { it.type })
        // The application section comes first, and the feedback lines stay out of it.
        assertTrue(sections[0].rtcpFb.isNullOrEmpty())
        val audio = sections[1]
        // Only payload 111 is left in the m-line, so other audio codecs are removed.
        assertEquals("111", audio.payloads)
        assertEquals(listOf("opus"), audio.rtp!!.map { it.encodingName })
        // The codec's existing fmtp line is kept, and the extra parameter is added as a separate
        // entry.
        assertEquals(listOf("minptime=10;useinbandfec=1;usedtx=1", "stereo=1"), audio.fmtp!!.map { it.parameters })
        assertEquals(listOf("transport-cc", "nack"), audio.rtcpFb!!.map { it.type })
        // The SSRC that send returns is the first one listed in the audio section.
        assertEquals(audio.ssrcs!!.first().ssrcId, result.ssrc)

        // Until the answer is applied the track cannot be replaced.
        assertTrue(runCatching { handler.replaceTrack("0", mic) }.isFailure)
        // Applying the answer yields the mid of the new audio section.
        val mid = result.callback(answer(result.offer))
        assertEquals("1", mid)
        // Connection state goes from Connecting to Connected and no further while the track is
        // sent.
        assertEquals(listOf(ConnectionState.Connecting, ConnectionState.Connected),
            events.filter { it.name == "@connectionstatechange" }.map { it.data })

        val other = MediaTrack.create(MediaKind.Audio)
        handler.replaceTrack(mid!!, other)
        // After the replacement, the only transceiver's sender carries the new track.
        assertEquals(other, handler.getPeerConnection().transceivers().single().sender.track)

        val stop = handler.stopSending(mid)
        // Stopping builds a new offer with the section inactive and clears the sender's track at
        // once, before any answer.
        assertTrue(stop.offerSdp().sdp.contains("a=inactive"))
        assertNull(handler.getPeerConnection().transceivers().single().sender.track)
        stop.callback()(answer(stop.offerSdp()))
        // The mid leaves the handler's transceiver map only once the stop offer's answer is
        // applied.
        assertFalse(handler.transceivers().containsKey(mid))
        handler.close()
        // close() emits Closed as the last state.
        assertEquals(ConnectionState.Closed, events.last { it.name == "@connectionstatechange" }.data)
        scope.cancel()
    }

    @Test
    fun aReceiveHandlerRefusesToSend() = runBlocking {
        val handler = HiveUnifiedPlan(scope, MediaLogger())
        handler.init(HandlerOptions(TransceiverDirection.RecvOnly))
        val error = runCatching { handler.send(SendOptions(MediaTrack.create(MediaKind.Video))) }.exceptionOrNull()
        // The check is on the exact message text.
        assertEquals("Method can just be called for handlers with send direction", error?.message)
        scope.cancel()
    }
}
