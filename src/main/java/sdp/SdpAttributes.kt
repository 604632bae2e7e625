package sdp

import kotlinx.serialization.Serializable

/** The attribute values of one SDP media section, as [MediaObject] holds them. */

/** a=rtpmap */
@Serializable
class Rtp(val payloadType: Int, val encodingName: String, val clockRate: Int, val encodingParams: Int? = null)

/** a=fmtp */
@Serializable
class Fmtp(val payloadType: Int, val parameters: String)

/** c= (the connection line) */
@Serializable
class Connection(val ipVersion: Int, val address: String)

/** a=rtcp */
@Serializable
class Rtcp(val port: Int, val netType: String? = null, val ipVersion: Int? = null, val address: String? = null)

/** a=extmap */
@Serializable
class Extmap(val id: Int, val direction: String? = null, val attributes: String? = null, val uri: String, val config: String? = null)

/** a=rtcp-fb; the payload is a payload type or "*" (every payload type of the section) */
@Serializable
class RtcpFeedback(val payload: String, val type: String, val subtype: String? = null)

/** a=rtcp-fb with trr-int */
@Serializable
class RtcpFbTrrInt(val payload: Int, val interval: Int)

/** a=ssrc */
@Serializable
class Ssrc(val ssrcId: Long, val attributeName: String? = null, val value: String? = null)

/** a=ssrc-group; ssrcIds holds the ids joined by spaces */
@Serializable
class SsrcGroup(val semantics: String, val ssrcIds: String)

/** a=simulcast: the first direction with its list, then the rest */
@Serializable
class Simulcast(val send: String, val receive: String)

/** a=simulcast: written in the older form, with a space after the colon */
@Serializable
class Simulcast03(val value: String)

/** a=rid */
@Serializable
class Rid(val id: String)

/** a=sctpmap */
@Serializable
class Sctpmap(val number: Int)

/** a=fingerprint */
@Serializable
class Fingerprint(val algorithm: String, val value: String)

/** a=crypto */
@Serializable
class Crypto(val tag: Int, val cipherSuite: String, val keyParams: String, val sessionParams: String? = null)

/** b= */
@Serializable
class Bandwidth(val type: String, val limit: String)

/** a=imageattr */
@Serializable
class ImageAttrs(val value: String)

/** a=source-filter */
@Serializable
class SourceFilter(val mode: String, val netType: String, val addressType: String, val destination: String, val sources: String)

/** Two values written with a colon between them (b=AS:30). */
class ColonPair(val first: String, val second: String)
