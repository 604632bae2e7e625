/*
 * Converts SDP text into an SdpSession model and writes it back as text. parse walks the lines in
 * order. Lines before the first m= fill session fields, and each m= line starts a new MediaObject
 * that receives every later media-level line. Attributes are split at their first colon and
 * dispatched by key. Unrecognized keys are kept whole in the invalid lists so that format can
 * write them back. format emits the session lines in a fixed order and then each section through
 * formatMedia, with SdpLineFormatter building each line's text.
 */
package sdp.parser

import app.media.Candidate
import app.media.Invalid
import media.Group
import media.MsidSemantic
import media.PairValue
import media.Origin
import rtc.sdp.Direction
import sdp.Bandwidth
import sdp.ColonPair
import sdp.Connection
import sdp.Crypto
import sdp.Extmap
import sdp.Fingerprint
import sdp.Fmtp
import sdp.ImageAttrs
import sdp.MediaObject
import sdp.Rid
import sdp.Rtcp
import sdp.RtcpFeedback
import sdp.RtcpFbTrrInt
import sdp.Rtp
import sdp.Sctpmap
import sdp.Simulcast
import sdp.Simulcast03
import sdp.SourceFilter
import sdp.Ssrc
import sdp.SsrcGroup
import unnamed.SdpLineFormatter

/** A whole session description: the session lines and one [MediaObject] per m= section. */
class SdpSession(
    var version: Int = 0,
    var origin: Origin? = null,
    var name: String = "-",
    var timing: PairValue? = null,
    var connection: Connection? = null,
    var groups: MutableList<Group> = mutableListOf(),
    var msidSemantic: MsidSemantic? = null,
    var extmapAllowMixed: Boolean = false,
    var iceUfrag: String? = null,
    var icePwd: String? = null,
    var iceOptions: String? = null,
    var fingerprint: Fingerprint? = null,
    var setup: String? = null,
    var invalid: MutableList<Invalid> = mutableListOf(),
    var media: MutableList<MediaObject> = mutableListOf()
)

/** Reads SDP text into an [SdpSession] and writes one back, line by line through [SdpLineFormatter]. */
object SdpParser {

    /**
     * Splits on "\n" and trims a trailing "\r", so both LF and CRLF input are accepted. Any
     * malformed line aborts the whole parse with an IllegalArgumentException naming that line.
     */
    fun parse(sdp: String): SdpSession {
        val session = SdpSession()
        // Stays null until the first m= line; whether it is null decides if an a= line is a
        // session or a media attribute.
        var media: MediaObject? = null
        for (raw in sdp.split("\n")) {
            val line = raw.trimEnd('\r')
            if (line.isEmpty()) continue
            // Every line must be one letter, then '=', then the value. For example, "v0" and "=x"
            // are both rejected.
            if (line.length < 2 || line[1] != '=' || !line[0].isLetter()) {
                throw IllegalArgumentException("Malformed SDP line: $line")
            }
            // The value is everything after the two-character "x=" prefix, and it may be empty.
            val value = line.substring(2)
            try {
                // Letters not listed here are dropped. i= and b= before any m= line are dropped as
                // well, because they only apply to a media section.
                when (line[0]) {
                    'v' -> session.version = value.toInt()
                    'o' -> session.origin = value.split(" ").let {
                        // Needs six space-separated fields; the address type "IP4" loses its
                        // prefix and becomes 4. Fewer fields raise an index error, which the catch
                        // below wraps.
                        Origin(it[0], it[1], it[2], it[3], it[4].removePrefix("IP").toInt(), it[5])
                    }
                    's' -> session.name = value
                    't' -> session.timing = value.split(" ", limit = 2).let { PairValue(it[0], it[1]) }
                    'i' -> media?.description = value
                    'c' -> value.split(" ").let { Connection(it[1].removePrefix("IP").toInt(), it[2]) }
                        .also { if (media != null) media.connection = it else session.connection = it }
                    'b' -> media?.let {
                        // "AS:30" gives Bandwidth("AS", "30"); a value without a colon fails at
                        // pair[1] and is reported as a malformed line.
                        val pair = value.split(":", limit = 2)
                        // Appends by building a new list, so several b= lines per section are kept
                        // in order.
                        it.bandwidth = it.bandwidth.orEmpty() + Bandwidth(pair[0], pair[1])
                    }
                    'm' -> {
                        // The limit of 4 keeps the payload list as one string: "video 9
                        // UDP/TLS/RTP/SAVPF 96 97" gives payloads "96 97". A line without payloads
                        // gets "".
                        val parts = value.split(" ", limit = 4)
                        media = MediaObject(
                            type = parts[0],
                            port = parts[1].toInt(),
                            protocol = parts[2],
                            payloads = parts.getOrElse(3) { "" }
                        )
                        // The section is added before its attributes are read; later lines mutate
                        // this same object through the media variable.
                        session.media.add(media)
                    }
                    'a' -> if (media == null) parseSessionAttribute(session, value) else parseMediaAttribute(media, value)
                    else -> Unit
                }
            } catch (e: RuntimeException) {
                // Other IllegalArgumentExceptions pass through unchanged. NumberFormatException is
                // a subclass, so it is excluded here and wrapped with the line text, like index
                // errors and the null errors raised by !! on missing values.
                if (e is IllegalArgumentException && e !is NumberFormatException) throw e
                throw IllegalArgumentException("Malformed SDP line: $line", e)
            }
        }
        return session
    }

    /**
     * "group:BUNDLE 0 1" gives Group("BUNDLE", "0 1"). Keys read with !! throw when they have no
     * colon, and parse reports that line as malformed. ice-ufrag, ice-pwd, ice-options and setup
     * store null when they have no colon. Unknown keys are stored with their value in
     * session.invalid.
     */
    private fun parseSessionAttribute(session: SdpSession, attribute: String) {
        val (key, value) = splitAttribute(attribute)
        when (key) {
            "group" -> value!!.split(" ", limit = 2).let { session.groups.add(Group(it[0], it.getOrElse(1) { "" })) }
            "msid-semantic" -> value!!.trim().split(" ", limit = 2)
                .let { session.msidSemantic = MsidSemantic(it[0], it.getOrElse(1) { "" }) }
            "extmap-allow-mixed" -> session.extmapAllowMixed = true
            "ice-ufrag" -> session.iceUfrag = value
            "ice-pwd" -> session.icePwd = value
            "ice-options" -> session.iceOptions = value
            "fingerprint" -> session.fingerprint = value!!.split(" ").let { Fingerprint(it[0], it[1]) }
            "setup" -> session.setup = value
            else -> session.invalid.add(Invalid(attribute))
        }
    }

    /**
     * v is "" when the attribute has no colon. parts splits on single spaces, so a double space
     * yields an empty token. Flag attributes store their own key, so formatLiteral writes the same
     * word back.
     */
    private fun parseMediaAttribute(m: MediaObject, attribute: String) {
        val (key, value) = splitAttribute(attribute)
        val v = value.orEmpty()
        val parts = v.split(" ")
        when (key) {
            "candidate" -> m.candidates = m.candidates.orEmpty() + parseCandidate(parts)
            "end-of-candidates" -> m.endOfCandidates = key
            "ice-ufrag" -> m.iceUfrag = v
            "ice-pwd" -> m.icePwd = v
            "ice-options" -> m.iceOptions = v
            "setup" -> m.setup = v
            "mid" -> m.mid = v
            "msid" -> m.msid = v
            "rtcp-mux" -> m.rtcpMux = key
            "rtcp-rsize" -> m.rtcpRsize = key
            "bundle-only" -> m.bundleOnly = key
            "extmap-allow-mixed" -> m.extmapAllowMixed = true
            "sendrecv", "sendonly", "recvonly", "inactive" -> m.direction = Direction.of(key)
            "rtcp" -> m.rtcp = Rtcp(parts[0].toInt(), parts.getOrNull(1), parts.getOrNull(2)?.removePrefix("IP")?.toInt(), parts.getOrNull(3))
            "rtpmap" -> {
                // "111 opus/48000/2" gives Rtp(111, "opus", 48000, 2); without the third slash
                // part, channels is null.
                val codec = parts[1].split("/")
                m.rtp = (m.rtp ?: mutableListOf()).apply {
                    add(Rtp(parts[0].toInt(), codec[0], codec[1].toInt(), codec.getOrNull(2)?.toInt()))
                }
            }
            "fmtp" -> m.fmtp = (m.fmtp ?: mutableListOf()).apply {
                // The format parameters are everything after the first space, or "" when the line
                // holds only a payload type.
                add(Fmtp(parts[0].toInt(), v.substringAfter(" ", "")))
            }
            "rtcp-fb" -> if (parts.getOrNull(1) == "trr-int") {
                // "96 trr-int 100" gives RtcpFbTrrInt(96, 100); every other feedback line goes to
                // rtcpFb.
                m.rtcpFbTrrInt = m.rtcpFbTrrInt.orEmpty() + RtcpFbTrrInt(parts[0].toInt(), parts[2].toInt())
            } else {
                m.rtcpFb = (m.rtcpFb ?: mutableListOf()).apply {
                    // The payload may be "*"; any other value is run through toInt only to reject
                    // non-numbers, and the original string is stored.
                    add(RtcpFeedback(parts[0].also { if (it != "*") it.toInt() }, parts[1], parts.getOrNull(2)))
                }
            }
            "extmap" -> {
                // "2/sendrecv urn:x" gives id ["2", "sendrecv"], so the direction is optional.
                val id = parts[0].split("/")
                // The second token counts as an extra token only when at least three tokens exist
                // and that token contains no colon. For example, "3 encrypt urn:x" takes "encrypt"
                // and reads the URI from index 2.
                val hasAttributes = parts.size > 2 && parts[1].startsWith("urn:").not() && parts[1].contains(":").not()
                val uriIndex = if (hasAttributes) 2 else 1
                m.ext = (m.ext ?: mutableListOf()).apply {
                    // Tokens after the URI are joined back with spaces, or give null when there
                    // are none.
                    add(Extmap(id[0].toInt(), id.getOrNull(1), if (hasAttributes) parts[1] else null, parts[uriIndex],
                        parts.drop(uriIndex + 1).joinToString(" ").ifEmpty { null }))
                }
            }
            "ssrc" -> m.ssrcs = (m.ssrcs ?: mutableListOf()).apply {
                // For "1234 cname:abc", attr is ["cname", "abc"]. The value is taken from v after
                // its first colon, so a value with spaces ("msid:a b" gives "a b") survives. With
                // no colon in the second token, the value is null.
                val attr = parts.getOrNull(1)?.split(":", limit = 2)
                add(Ssrc(parts[0].toLong(), attr?.get(0), attr?.getOrNull(1)?.let { v.substringAfter(":") }))
            }
            "ssrc-group" -> m.ssrcGroups = (m.ssrcGroups ?: mutableListOf()).apply {
                // "FID 1 2" gives semantics "FID" and the SSRC list "1 2" kept as one string.
                add(SsrcGroup(parts[0], v.substringAfter(" ", "")))
            }
            "rid" -> m.rids = (m.rids ?: mutableListOf()).apply { add(Rid(v)) }
            "simulcast" -> if (v.startsWith(" ")) {
                // A value starting with a space came from "simulcast: ..."; it is kept whole and
                // trimmed, and formatMedia restores the space.
                m.simulcast03 = Simulcast03(v.trim())
            } else {
                // The first two tokens form one half and the rest the other: "send 1;2 recv 3"
                // gives ("send 1;2", "recv 3").
                m.simulcast = Simulcast(parts.take(2).joinToString(" "), parts.drop(2).joinToString(" "))
            }
            "sctp-port" -> m.sctpPort = v.toInt()
            "max-message-size" -> m.maxMessageSize = v.toInt()
            "sctpmap" -> m.sctpmap = Sctpmap(parts[0].toInt())
            "x-google-flag" -> m.xGoogleFlag = v
            "fingerprint" -> m.fingerprint = Fingerprint(parts[0], parts[1])
            "crypto" -> m.crypto = m.crypto.orEmpty() + Crypto(parts[0].toInt(), parts[1], parts[2], parts.drop(3).joinToString(" ").ifEmpty { null })
            "ptime" -> m.ptime = v.toInt()
            "maxptime" -> m.maxptime = v.toInt()
            "label" -> m.label = v
            "framerate" -> m.framerate = v
            "imageattr" -> m.imageattrs = m.imageattrs.orEmpty() + ImageAttrs(v)
            "source-filter" -> v.trim().split(" ", limit = 5)
                .let { m.sourceFilter = SourceFilter(it[0], it[1], it[2], it[3], it[4]) }
            else -> m.invalid = m.invalid.orEmpty() + Invalid(attribute)
        }
    }

    /**
     * Splits only at the first colon, so "fingerprint:sha-256 AB:CD" gives ("fingerprint",
     * "sha-256 AB:CD"). A key without a colon gets a null value.
     */
    private fun splitAttribute(attribute: String): Pair<String, String?> {
        val colon = attribute.indexOf(':')
        return if (colon < 0) attribute to null else attribute.substring(0, colon) to attribute.substring(colon + 1)
    }

    /**
     * Fixed positions are foundation, component, transport, priority, address, port, then the type
     * at 7; index 6 is skipped. A shorter line fails with an index error.
     */
    private fun parseCandidate(parts: List<String>): Candidate {
        val extensions = parts.drop(8).chunked(2).filter { it.size == 2 }.associate { it[0] to it[1] }
        return Candidate(
            parts[0], parts[1].toInt(), parts[2], parts[3].toLong(), parts[4], parts[5].toInt(), parts[7],
            extensions["raddr"], extensions["rport"]?.toInt(), extensions["tcptype"],
            extensions["generation"]?.toInt(), extensions["network-id"]?.toInt(), extensions["network-cost"]?.toInt()
        )
    }

    /**
     * Output always starts with v= and s=. Optional session lines follow in a fixed order,
     * independent of the order they were parsed in.
     */
    fun format(session: SdpSession): String {
        val lines = mutableListOf<String>()
        // Local helper that adds the "a=" prefix, so callers pass only the attribute text.
        fun a(text: String) = lines.add("a=$text")
        lines.add("v=" + SdpLineFormatter.formatIntValue(session.version))
        session.origin?.let { lines.add("o=" + SdpLineFormatter.formatOrigin(it)) }
        lines.add("s=" + SdpLineFormatter.formatTextValue(session.name))
        session.timing?.let { lines.add("t=" + SdpLineFormatter.formatPairValue(it)) }
        session.connection?.let { lines.add("c=" + SdpLineFormatter.formatConnection(it)) }
        session.groups.forEach { a(SdpLineFormatter.formatGroup(it)) }
        if (session.extmapAllowMixed) a("extmap-allow-mixed")
        session.msidSemantic?.let { a(SdpLineFormatter.formatMsidSemantic(it)) }
        session.iceUfrag?.let { a(SdpLineFormatter.formatIceUfrag(it)) }
        session.icePwd?.let { a(SdpLineFormatter.formatIcePassword(it)) }
        session.iceOptions?.let { a(SdpLineFormatter.formatIceOptions(it)) }
        session.fingerprint?.let { a(SdpLineFormatter.formatFingerprint(it)) }
        session.setup?.let { a(SdpLineFormatter.formatSetup(it)) }
        session.invalid.forEach { a(SdpLineFormatter.formatVerbatim(it.value)) }
        session.media.forEach { formatMedia(it, lines) }
        // Each line is stripped of trailing whitespace and ends with CRLF, including the last one.
        return lines.joinToString("") { it.trimEnd() + "\r\n" }
    }

    /**
     * A missing port is written as 9, and missing type, protocol or payloads as empty strings.
     */
    private fun formatMedia(m: MediaObject, lines: MutableList<String>) {
        fun a(text: String) = lines.add("a=$text")
        lines.add("m=" + SdpLineFormatter.formatMediaLine(m.type.orEmpty(), m.port ?: 9, m.protocol.orEmpty(), m.payloads.orEmpty()))
        m.description?.let { lines.add("i=" + SdpLineFormatter.formatTextValue(it)) }
        m.connection?.let { lines.add("c=" + SdpLineFormatter.formatConnection(it)) }
        m.bandwidth?.forEach { lines.add("b=" + SdpLineFormatter.formatColonPair(ColonPair(it.type, it.limit))) }
        m.rtcp?.let { a(SdpLineFormatter.formatRtcp(it)) }
        m.candidates?.forEach { a(SdpLineFormatter.formatCandidate(it)) }
        m.endOfCandidates?.let { a(SdpLineFormatter.formatLiteral(it)) }
        m.iceUfrag?.let { a(SdpLineFormatter.formatIceUfrag(it)) }
        m.icePwd?.let { a(SdpLineFormatter.formatIcePassword(it)) }
        m.iceOptions?.let { a(SdpLineFormatter.formatIceOptions(it)) }
        m.fingerprint?.let { a(SdpLineFormatter.formatFingerprint(it)) }
        m.setup?.let { a(SdpLineFormatter.formatSetup(it)) }
        m.mid?.let { a(SdpLineFormatter.formatMid(it)) }
        m.ext?.forEach { a(SdpLineFormatter.formatExtmap(it)) }
        if (m.extmapAllowMixed == true) a("extmap-allow-mixed")
        m.direction?.let { a(SdpLineFormatter.formatEnumValue(it)) }
        m.msid?.let { a(SdpLineFormatter.formatMsid(it)) }
        m.rtcpMux?.let { a(SdpLineFormatter.formatLiteral(it)) }
        m.rtcpRsize?.let { a(SdpLineFormatter.formatLiteral(it)) }
        m.bundleOnly?.let { a(SdpLineFormatter.formatLiteral(it)) }
        // Each codec's rtpmap is followed by its feedback and format lines.
        val rtcpFb = m.rtcpFb.orEmpty().toMutableList()
        // Copies, so matched entries can be removed below without changing the MediaObject's own
        // lists.
        val trrInt = m.rtcpFbTrrInt.orEmpty().toMutableList()
        val fmtp = m.fmtp.orEmpty().toMutableList()
        m.rtp?.forEach { rtp ->
            a(SdpLineFormatter.formatRtpmap(rtp))
            // Feedback payloads are strings, so they are compared with the payload type as text;
            // "*" never matches and is written after all codecs.
            rtcpFb.filter { it.payload == rtp.payloadType.toString() }.forEach { a(SdpLineFormatter.formatRtcpFeedback(it)); rtcpFb.remove(it) }
            trrInt.filter { it.payload == rtp.payloadType }.forEach { a(SdpLineFormatter.formatRtcpFeedbackTrrInt(it)); trrInt.remove(it) }
            fmtp.filter { it.payloadType == rtp.payloadType }.forEach { a(SdpLineFormatter.formatFmtp(it)); fmtp.remove(it) }
        }
        // Leftovers are lines whose payload type has no rtpmap, or wildcard feedback; they follow
        // the last codec.
        rtcpFb.forEach { a(SdpLineFormatter.formatRtcpFeedback(it)) }
        trrInt.forEach { a(SdpLineFormatter.formatRtcpFeedbackTrrInt(it)) }
        fmtp.forEach { a(SdpLineFormatter.formatFmtp(it)) }
        m.ptime?.let { a(SdpLineFormatter.formatPtime(it)) }
        m.maxptime?.let { a(SdpLineFormatter.formatMaxPtime(it)) }
        m.ssrcGroups?.forEach { a(SdpLineFormatter.formatSsrcGroup(it)) }
        m.ssrcs?.forEach { a(SdpLineFormatter.formatSsrc(it)) }
        m.rids?.forEach { a(SdpLineFormatter.formatRid(it)) }
        m.simulcast?.let { a(SdpLineFormatter.formatSimulcast(it)) }
        // Written literally with a space after the colon, so the next parse recognises the older
        // form by that leading space.
        m.simulcast03?.let { a("simulcast: " + it.value) }
        m.sctpPort?.let { a(SdpLineFormatter.formatSctpPort(it)) }
        m.maxMessageSize?.let { a(SdpLineFormatter.formatMaxMessageSize(it)) }
        m.sctpmap?.let { a(SdpLineFormatter.formatSctpmap(it)) }
        m.xGoogleFlag?.let { a(SdpLineFormatter.formatGoogleFlag(it)) }
        m.crypto?.forEach { a(SdpLineFormatter.formatCrypto(it)) }
        m.label?.let { a(SdpLineFormatter.formatLabel(it)) }
        m.framerate?.let { a(SdpLineFormatter.formatFramerate(it)) }
        m.imageattrs?.forEach { a(SdpLineFormatter.formatImageAttr(it)) }
        m.sourceFilter?.let { a(SdpLineFormatter.formatSourceFilter(it)) }
        // Unrecognized attributes come last, verbatim, in the order they were read.
        m.invalid?.forEach { a(SdpLineFormatter.formatVerbatim(it.value)) }
    }
}
