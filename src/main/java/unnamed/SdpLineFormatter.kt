/*
 * Turns parsed SDP values into the text of single SDP lines, one companion function per kind of
 * value. None of the returned strings has a line-type prefix such as "a=" or a line terminator.
 * The functions share no state and none calls another, so callers can use them in any order. Null
 * optional fields are left out together with the separator before them, and required fields are
 * joined with single spaces. Several functions return their argument unchanged or as decimal text.
 */
package unnamed

import app.media.Candidate
import media.Group
import media.MsidSemantic
import media.PairValue
import media.Origin
import rtc.sdp.Direction as SdpDirection
import sdp.ColonPair
import sdp.Connection
import sdp.Crypto
import sdp.Extmap
import sdp.Fingerprint
import sdp.Fmtp
import sdp.ImageAttrs as ImageAttr
import sdp.Rid
import sdp.Rtcp
import sdp.RtcpFeedback
import sdp.RtcpFbTrrInt as RtcpFeedbackTrrInt
import sdp.Rtp as Rtpmap
import sdp.Sctpmap
import sdp.Simulcast
import sdp.SourceFilter
import sdp.Ssrc
import sdp.SsrcGroup

/**
 * Builds the textual parts of SDP lines from their parsed values.
 */
class SdpLineFormatter {
    /**
     * Each function reads only its argument, so the companion needs no instance and no setup
     * before use.
     */
    companion object {
        fun formatRid(item: Rid): String {
            val id = item.id
            return "rid:$id"
        }

        fun formatRtcp(item: Rtcp): String {
            val port = item.port
            val netType = item.netType
            val ipVer = item.ipVersion
            val address = item.address
            // Each optional field is dropped on its own. For example, port 9 with netType "IN",
            // ipVersion 4 and an address gives "rtcp:9 IN IP4 <address>", and with all three null
            // it gives just "rtcp:9".
            return "rtcp:$port${if (netType != null) " " + netType else ""}"  +
                    "${if (ipVer != null) " IP$ipVer" else ""}${if (address != null) " " + address else ""}"
        }

        fun formatPtime(ptime: Int): String {
            return "ptime:$ptime"
        }

        fun formatRtpmap(item: Rtpmap): String {
            val payloadType = item.payloadType
            val encodingName = item.encodingName
            val clock = "/" + item.clockRate
            val chans = if (item.encodingParams != null) "/" + item.encodingParams else ""
            // The check is case-sensitive, so "OPUS" takes the else branch. For opus,
            // encodingParams is ignored: 111/opus/48000 gives "rtpmap:111 opus/48000/2". For other
            // codecs the channel suffix appears only when encodingParams is set, as in
            // 96/VP8/90000 giving "rtpmap:96 VP8/90000".
            return  if (item.encodingName == "opus") {
                // Opus is always declared with two channels
                "rtpmap:" + payloadType + " " + encodingName + clock + "/2"
            } else {
                "rtpmap:$payloadType $encodingName$clock$chans"
            }
        }

        fun formatSctpmap(item: Sctpmap): String {
            return "sctpmap:${item.number}"
        }

        fun formatSctpPort(sctpPort: Int): String {
            return "sctp-port:" + sctpPort
        }

        fun formatSetup(item: String): String {
            return "setup:" + item
        }

        fun formatSimulcast(item: Simulcast): String {
            val send = item.send
            val receive = item.receive
            return "simulcast:$send $receive"
        }

        fun formatSourceFilter(item: SourceFilter): String {
            val mode = item.mode
            val netType = item.netType
            val addressType = item.addressType
            val destAddress = item.destination
            val srcLists = item.sources
            // Unlike most formatters here, a space follows the colon, and every field is
            // interpolated with no null check.
            return "source-filter: $mode $netType $addressType $destAddress $srcLists"
        }

        fun formatSsrcGroup(item: SsrcGroup): String {
            val semantics = item.semantics
            val ssrcs = item.ssrcIds
            // ssrcIds is interpolated as a whole through its string form, so any separators come
            // from that value.
            return "ssrc-group:$semantics $ssrcs"
        }

        fun formatSsrc(item: Ssrc): String {
            val ssrcId = item.ssrcId
            val name = item.attributeName
            val value = item.value
            // The value is appended only inside the name branch. ssrcId 1234 with name "cname" and
            // value "x" gives "ssrc:1234 cname:x", while a null name gives "ssrc:1234" even when a
            // value is set.
            return "ssrc:$ssrcId${if (name != null) " " + name + if (value != null) ":" + value else "" else ""}"
        }

        fun formatPairValue(item: PairValue): String {
            return item.kind + " " + item.value
        }

        /**
         * Returns the argument unchanged, with no prefix, trimming or escaping.
         */
        fun formatTextValue(item: String): String {
            return item
        }

        fun formatIntValue(item: Int): String {
            // Produces the decimal form of the number with no attribute prefix.
            return item.toString()
        }

        fun formatKeyValue(item: String): String {
            return item
        }

        fun formatGoogleFlag(item: String): String {
            return "x-google-flag:$item"
        }

        fun formatColonPair(item: ColonPair): String {
            return item.first + ":" + item.second
        }

        fun formatBareValue(item: String): String {
            return item
        }

        fun formatCandidate(item: Candidate): String {
            val foundation = item.foundation
            val component = item.componentId
            val transport = item.transport
            val priority = item.priority
            val ip = item.address
            val port = item.port
            val type = item.type
            // The related address is written only when both relatedAddress and relatedPort are
            // non-null. If either is missing, both raddr and rport are omitted.
            val rel = if (item.relatedAddress != null && item.relatedPort != null) " raddr " + item.relatedAddress + " rport " + item.relatedPort else ""
            val tcpType = if (item.tcpType != null) " tcptype " + item.tcpType else ""
            val generation = if (item.generation != null) " generation " + item.generation else ""
            val networkId = if (item.networkId != null) " network-id " + item.networkId else ""
            val networkCost = if (item.networkCost != null) " network-cost " + item.networkCost else ""

            // The optional suffixes always follow this fixed order: raddr/rport, tcptype,
            // generation, network-id, network-cost. Each suffix already carries its own leading
            // space, so absent ones leave no gap.
            return "candidate:$foundation $component $transport $priority $ip $port typ $type$rel$tcpType$generation$networkId$networkCost"
        }

        fun formatConnection(item: Connection): String {
            // An IP version of 4 yields "IN IP4 " followed by the address. The network type is
            // fixed to "IN" and is not read from the item.
            return "IN IP" + item.ipVersion + " " + item.address
        }

        fun formatCrypto(item: Crypto): String {
            val tag = item.tag
            val suite = item.cipherSuite
            val keyParams = item.keyParams
            val sessionParams = item.sessionParams
            // The if-expression is the right operand of +, so sessionParams is appended with a
            // leading space only when non-null.
            return "crypto:$tag $suite $keyParams" + if (sessionParams != null) " " + sessionParams else ""
        }

        fun formatRtcpFeedback(item: RtcpFeedback): String {
            val id = item.payload
            val type = item.type
            val subtype = item.subtype
            return "rtcp-fb:$id $type${if (subtype != null) " " + subtype else ""}"
        }

        fun formatRtcpFeedbackTrrInt(item: RtcpFeedbackTrrInt): String {
            val id = item.payload
            val value = item.interval
            // The fixed "trr-int" keyword stands where a general rtcp-fb line carries its type.
            return "rtcp-fb:$id trr-int $value"
        }

        fun formatPlainValue(item: String): String {
            return item
        }

        fun formatEnumValue(item: SdpDirection): String {
            // Conversion of the direction value is delegated entirely to SdpDirection.toSdpString.
            return SdpDirection.toSdpString(item)
        }

        fun formatStringValue(item: String): String {
            return item
        }

        fun formatExtmap(item: Extmap): String {
            val value = item.id
            val direction = if (item.direction != null) "/" + item.direction else ""
            val encryptUri = if (item.attributes != null) " " + item.attributes else ""
            val uri = item.uri
            val config = if (item.config != null) " " + item.config else ""
            // Parts appear in the order id, /direction, attributes, uri, config. Id 1 with
            // direction "sendonly", no attributes or config, and uri U gives "extmap:1/sendonly
            // U".
            return "extmap:$value$direction$encryptUri $uri$config"
        }

        fun formatFingerprint(item: Fingerprint): String {
            return "fingerprint:" + item.algorithm + " " + item.value
        }

        fun formatFmtp(item: Fmtp): String {
            return "fmtp:" + item.payloadType + " " + item.parameters
        }

        fun formatFramerate(item: String): String {
            return "framerate:$item"
        }

        fun formatGroup(item: Group): String {
            // mids is joined through its string form after one space, so its separators depend on
            // that value.
            return "group:" + item.semantics + " " + item.mids
        }

        fun formatLiteral(item: String): String {
            return item
        }

        fun formatIceOptions(item: String): String {
            return "ice-options:$item"
        }

        fun formatIcePassword(item: String): String {
            return "ice-pwd:$item"
        }

        fun formatIceUfrag(item: String): String {
            return "ice-ufrag:$item"
        }

        fun formatImageAttr(item: ImageAttr): String {
            return "imageattr:" + item.value
        }

        fun formatLabel(item: String): String {
            return "label:$item"
        }

        fun formatMaxMessageSize(size: Int): String {
            return "max-message-size:$size"
        }

        fun formatMaxPtime(ptime: Int): String {
            return "maxptime:$ptime"
        }

        fun formatMid(item: String): String {
            return "mid:$item"
        }

        fun formatMsid(item: String): String {
            return "msid:$item"
        }

        fun formatMediaLine(type: String, port: Int, protocol: String, payloads: String): String {
            // No attribute name or colon is added, so the four parts come back as a bare
            // space-separated line body.
            return "$type $port $protocol $payloads"
        }

        fun formatMsidSemantic(item: MsidSemantic): String {
            val semantic = item.semantic
            val id = item.id
            // A space follows the colon here, matching the source-filter output rather than the
            // other attributes.
            return "msid-semantic: $semantic $id"
        }

        fun formatVerbatim(item: String): String {
            return item
        }

        fun formatOrigin(item: Origin): String {
            // The IP version is prefixed with "IP", so version 4 appears as "IP4" between the
            // network type and the address.
            return item.username + " " + item.sessionId + " " +
                    item.sessionVersion + " " + item.netType + " IP" +
                    item.ipVersion + " " + item.address
        }
    }
}
