/*
 * Parses a two-section WebRTC offer with SdpParser, checks typed fields, and writes it back. The
 * output must hold the same lines and must not change when it is parsed and formatted again. Media
 * sections must survive a kotlinx JSON round trip. Malformed lines must fail with
 * IllegalArgumentException.
 */
package sdp

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import sdp.parser.SdpParser

class SdpParserTest {
    /**
     * The offer covers candidates, extmap, a wildcard rtcp-fb, ssrc-group, rtx fmtp and an unknown
     * "a=x-custom" attribute that must be kept. The trailing CRLF postfix means both splits below
     * end with an empty string.
     */
    private val offer = listOf(
        "v=0",
        "o=- 4611731400430051336 2 IN IP4 127.0.0.1",
        "s=-",
        "t=0 0",
        "a=group:BUNDLE 0 1",
        "a=msid-semantic: WMS stream",
        "m=audio 9 UDP/TLS/RTP/SAVPF 111 0",
        "c=IN IP4 0.0.0.0",
        "a=rtcp:9 IN IP4 0.0.0.0",
        "a=candidate:1 1 udp 2122260223 192.168.1.2 54321 typ host generation 0 network-id 1",
        "a=ice-ufrag:abcd",
        "a=ice-pwd:secretsecretsecret",
        "a=fingerprint:sha-256 AA:BB:CC",
        "a=setup:actpass",
        "a=mid:0",
        "a=extmap:1 urn:ietf:params:rtp-hdrext:ssrc-audio-level",
        "a=sendonly",
        "a=msid:stream mic",
        "a=rtcp-mux",
        "a=rtpmap:111 opus/48000/2",
        "a=rtcp-fb:111 transport-cc",
        "a=fmtp:111 minptime=10;useinbandfec=1",
        "a=rtpmap:0 PCMU/8000",
        "a=ssrc:1001 cname:abc",
        "m=video 9 UDP/TLS/RTP/SAVPF 96 97",
        "c=IN IP4 0.0.0.0",
        "a=rtcp:9",
        "a=mid:1",
        "a=sendonly",
        "a=rtpmap:96 VP8/90000",
        "a=rtcp-fb:96 nack pli",
        "a=rtcp-fb:* nack",
        "a=rtpmap:97 rtx/90000",
        "a=fmtp:97 apt=96",
        "a=ssrc-group:FID 2001 2002",
        "a=ssrc:2001 msid:stream cam",
        "a=x-custom:kept",
    ).joinToString("\r\n", postfix = "\r\n")

    @Test
    fun parsesAnOfferAndWritesItBack() {
        val parsed = SdpParser.parse(offer)
        assertEquals(listOf("audio", "video"), parsed.media.map { it.type })
        val audio = parsed.media[0]
        assertEquals("opus", audio.rtp!![0].encodingName)
        assertEquals("minptime=10;useinbandfec=1", audio.fmtp!![0].parameters)
        assertEquals(rtc.sdp.Direction.SendOnly, audio.direction)
        // Candidate fields are typed, so the port is read as an Int.
        assertEquals(54321, audio.candidates!![0].port)
        assertEquals(1001L, audio.ssrcs!![0].ssrcId)
        // The wildcard rtcp-fb keeps "*" as its payload, after the one for payload 96.
        assertEquals(listOf("96", "*"), parsed.media[1].rtcpFb!!.map { it.payload })

        val written = SdpParser.format(parsed)
        // Every line of the offer comes back; only the order inside a section may differ.
        assertEquals(offer.split("\r\n").toSet(), written.split("\r\n").toSet())
        // Formatting is stable: parsing the output and formatting it again returns the same text.
        assertEquals(written, SdpParser.format(SdpParser.parse(written)))

        // A section survives its JSON form.
        val json = Json.encodeToString(ListSerializer(MediaObject.serializer()), parsed.media)
        val back = Json.decodeFromString(ListSerializer(MediaObject.serializer()), json)
        // media is replaced with the decoded sections, so the format below uses only what came
        // through JSON.
        parsed.media = back.toMutableList()
        assertEquals(written, SdpParser.format(parsed))
    }

    @Test
    fun malformedLinesAreRefused() {
        // The three inputs are a line without a type=value form, an m-line whose port is not a
        // number, and an rtpmap with no codec.
        for (bad in listOf("v=0\r\nthis is not sdp\r\n", "v=0\r\nm=audio nine RTP 111\r\n", "v=0\r\nm=audio 9 RTP 111\r\na=rtpmap:111\r\n")) {
            val error = runCatching { SdpParser.parse(bad) }.exceptionOrNull()
            // The bad input serves as the failure message, so the line that parsed shows in the
            // report.
            assertTrue(bad, error is IllegalArgumentException && error.message!!.startsWith("Malformed SDP line"))
        }
    }
}
