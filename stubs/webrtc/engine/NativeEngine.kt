// Stand-in for the native media engine beneath the project's WebRTC wrapper (webrtc.events):
// no camera, microphone, codec or network. Tracks are plain objects with enabled/ended state,
// offers and answers are SDP text made from the transceivers, and the connection state moves at
// once when a remote description is applied.
package webrtc.engine

import java.util.UUID
import java.util.concurrent.atomic.AtomicLong

private val nextSsrc = AtomicLong(1000)

/** A capture or receive track: only its id, kind and enabled/ended state. */
class NativeTrack(val id: String = UUID.randomUUID().toString(), val kind: String) {
    var enabled = true
    var ended = false
        private set
    var released = false
        private set
    var facingFront = true
        private set
    private val endListeners = mutableListOf<() -> Unit>()

    @Synchronized
    fun addEndListener(listener: () -> Unit) {
        if (ended) listener() else endListeners.add(listener)
    }

    fun stop() {
        val listeners = synchronized(this) {
            if (ended) return
            ended = true
            endListeners.toList().also { endListeners.clear() }
        }
        listeners.forEach { it() }
    }

    fun release() {
        released = true
    }

    fun switchCamera() {
        facingFront = !facingFront
    }
}

class NativeTransceiver(val kind: String, var track: NativeTrack?, var direction: String, val streamIds: List<String>) {
    var mid: String? = null
    val ssrc: Long = nextSsrc.getAndIncrement()
}

/** A data channel; messages sent are kept in [sent], messages from the far side come in through [deliver]. */
class NativeDataChannel(val id: Int, val label: String) {
    var state = "connecting"
        private set
    val sent = mutableListOf<ByteArray>()
    var onStateChange: (String) -> Unit = {}
    var onMessage: (ByteArray) -> Unit = {}

    fun open() {
        state = "open"
        onStateChange(state)
    }

    fun close() {
        state = "closed"
        onStateChange(state)
    }

    fun send(data: ByteArray): Boolean {
        if (state != "open") return false
        sent.add(data)
        return true
    }

    fun deliver(data: ByteArray) = onMessage(data)
}

class NativePeerConnection(private val observer: Observer) {
    interface Observer {
        fun onIceConnectionChange(state: String)
        fun onIceGatheringChange(state: String)
        fun onIceCandidate(mid: String, index: Int, candidate: String)
        fun onNegotiationNeeded()
        fun onTrack(track: NativeTrack, streamIds: List<String>, transceiver: NativeTransceiver)
        fun onDataChannel(channel: NativeDataChannel)
    }

    val transceivers = mutableListOf<NativeTransceiver>()
    val dataChannels = mutableListOf<NativeDataChannel>()
    var localDescription: Pair<String, String>? = null
        private set
    var remoteDescription: Pair<String, String>? = null
        private set
    var iceConnectionState = "new"
        private set
    private val sessionId = nextSsrc.getAndIncrement() * 7919
    private var version = 1
    private val ufrag = UUID.randomUUID().toString().take(4)
    private val pwd = UUID.randomUUID().toString().replace("-", "").take(24)
    private var nextMid = 0
    private var dataMid: String? = null

    fun addTransceiver(kind: String, track: NativeTrack?, direction: String, streamIds: List<String>): NativeTransceiver {
        val transceiver = NativeTransceiver(kind, track, direction, streamIds)
        transceivers.add(transceiver)
        observer.onNegotiationNeeded()
        return transceiver
    }

    /**
     * Creating a channel does not call onNegotiationNeeded here, unlike WebRTC, where adding the
     * first data channel to a connection fires negotiation-needed.
     */
    fun createDataChannel(label: String): NativeDataChannel {
        val channel = NativeDataChannel(dataChannels.size, label)
        dataChannels.add(channel)
        return channel
    }

    /** The far side opens a channel to this one. */
    fun openRemoteDataChannel(label: String): NativeDataChannel {
        val channel = createDataChannel(label)
        observer.onDataChannel(channel)
        channel.open()
        return channel
    }

    fun createOffer(): String {
        transceivers.filter { it.mid == null }.forEach { it.mid = (nextMid++).toString() }
        if (dataChannels.isNotEmpty() && dataMid == null) dataMid = (nextMid++).toString()
        val media = transceivers.map { Section(it.kind, it.mid!!, it.direction, it) }
        val data = listOfNotNull(dataMid?.let { Section("application", it, "sendrecv", null) })
        return describe((media + data).sortedBy { it.mid.toInt() }, "actpass")
    }

    /** An answer to the remote offer: each offered section with the direction seen from this side. */
    fun createAnswer(): String {
        val offer = remoteDescription?.second ?: throw IllegalStateException("No remote offer")
        val sections = sectionsOf(offer).map { (kind, mid, direction) ->
            val own = transceivers.firstOrNull { it.mid == mid }
            Section(kind, mid, answerDirection(direction, own), own)
        }
        return describe(sections, "active")
    }

    /**
     * The description is only stored, with no checks and no ICE gathering, unlike WebRTC, which
     * starts gathering after setLocalDescription; in this class gathering runs on the first
     * setRemoteDescription instead.
     */
    fun setLocalDescription(type: String, sdp: String) {
        localDescription = type to sdp
    }

    fun setRemoteDescription(type: String, sdp: String) {
        if (iceConnectionState == "closed") throw IllegalStateException("PeerConnection closed")
        remoteDescription = type to sdp
        if (type == "offer") {
            // Only offered sendonly or sendrecv media sections with no matching transceiver get a
            // transceiver and an onTrack call; WebRTC also creates transceivers for new recvonly
            // and inactive sections, though without a track event.
            for ((kind, mid, direction, streamId, trackId) in sectionsOf(sdp)) {
                if (kind == "application" || transceivers.any { it.mid == mid }) continue
                if (direction != "sendonly" && direction != "sendrecv") continue
                val track = NativeTrack(trackId ?: UUID.randomUUID().toString(), kind)
                val transceiver = NativeTransceiver(kind, track, "recvonly", listOfNotNull(streamId)).also { it.mid = mid }
                transceivers.add(transceiver)
                observer.onTrack(track, transceiver.streamIds, transceiver)
            }
        }
        if (iceConnectionState == "new") {
            observer.onIceGatheringChange("gathering")
            // Gathering yields exactly one fixed loopback host candidate, always for mid "0" and
            // index 0, unlike WebRTC, which reports the device's own candidates for each section.
            observer.onIceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host")
            observer.onIceGatheringChange("complete")
            setIceState("checking")
            setIceState("connected")
        }
    }

    /** The network drops (or comes back): the state moves at once. */
    fun setIceState(state: String) {
        iceConnectionState = state
        observer.onIceConnectionChange(state)
    }

    fun close() {
        if (iceConnectionState == "closed") return
        dataChannels.forEach { it.close() }
        setIceState("closed")
    }

    fun stats(): Map<String, Map<String, Any>> = transceivers.associate {
        "RTP_${it.ssrc}" to mapOf("kind" to it.kind, "mid" to (it.mid ?: ""), "direction" to it.direction,
            "trackId" to (it.track?.id ?: ""), "enabled" to (it.track?.enabled ?: false))
    }

    private data class Offered(val kind: String, val mid: String, val direction: String, val streamId: String?, val trackId: String?)

    private fun sectionsOf(sdp: String): List<Offered> =
        sdp.split("\r\nm=").drop(1).map { section ->
            val lines = section.split("\r\n")
            val attr = { key: String -> lines.firstOrNull { it.startsWith("a=$key") }?.substringAfter("a=$key") }
            val msid = attr("msid:")?.split(" ")
            val direction = listOf("sendrecv", "sendonly", "recvonly", "inactive").firstOrNull { attr(it) != null } ?: "sendrecv"
            Offered(lines[0].substringBefore(" "), attr("mid:") ?: "", direction, msid?.getOrNull(0), msid?.getOrNull(1))
        }

    private fun answerDirection(offered: String, own: NativeTransceiver?) = when (offered) {
        "sendonly" -> "recvonly"
        "recvonly" -> if (own?.track != null) "sendonly" else "inactive"
        "inactive" -> "inactive"
        else -> if (own?.track != null) "sendrecv" else "recvonly"
    }

    private class Section(val kind: String, val mid: String, val direction: String, val transceiver: NativeTransceiver?)

    private fun describe(sections: List<Section>, setup: String): String {
        val all = sections
        val out = StringBuilder()
        fun line(text: String) = out.append(text).append("\r\n")
        line("v=0")
        line("o=- $sessionId ${version++} IN IP4 127.0.0.1")
        line("s=-")
        line("t=0 0")
        line("a=group:BUNDLE " + all.joinToString(" ") { it.mid })
        line("a=msid-semantic: WMS *")
        for (section in all) {
            // Payloads are fixed per kind and nothing is taken from the remote offer, so an answer
            // always lists 111 and 0 for audio and 96, 97 and 98 for video; WebRTC's answer keeps
            // only the codecs both sides support.
            val payloads = when (section.kind) { "audio" -> "111 0"; "video" -> "96 97 98"; else -> "webrtc-datachannel" }
            val protocol = if (section.kind == "application") "UDP/DTLS/SCTP" else "UDP/TLS/RTP/SAVPF"
            line("m=${section.kind} 9 $protocol $payloads")
            line("c=IN IP4 0.0.0.0")
            line("a=ice-ufrag:$ufrag")
            line("a=ice-pwd:$pwd")
            // The fingerprint is 32 bytes computed as (sessionId + n) % 256 for n = 1 to 32,
            // printed in hex, rather than a SHA-256 hash of a DTLS certificate as in WebRTC; for
            // example, sessionId 7919000 gives 153 + 1 = 154, so the first byte is 9A.
            line("a=fingerprint:sha-256 " + (1..32).joinToString(":") { "%02X".format((sessionId + it) % 256) })
            line("a=setup:$setup")
            line("a=mid:${section.mid}")
            if (section.kind == "application") {
                line("a=sctp-port:5000")
                line("a=max-message-size:262144")
                continue
            }
            line("a=${section.direction}")
            val transceiver = section.transceiver
            val track = transceiver?.track
            val sending = section.direction == "sendonly" || section.direction == "sendrecv"
            val stream = transceiver?.streamIds?.firstOrNull() ?: "-"
            if (sending && track != null) line("a=msid:$stream ${track.id}")
            line("a=rtcp-mux")
            if (section.kind == "audio") {
                line("a=rtpmap:111 opus/48000/2")
                line("a=rtcp-fb:111 transport-cc")
                line("a=fmtp:111 minptime=10;useinbandfec=1")
                line("a=rtpmap:0 PCMU/8000")
            } else {
                line("a=rtpmap:96 VP8/90000")
                line("a=rtcp-fb:96 nack")
                line("a=rtcp-fb:96 nack pli")
                line("a=rtpmap:97 H264/90000")
                line("a=rtcp-fb:97 nack")
                line("a=fmtp:97 level-asymmetry-allowed=1;packetization-mode=1;profile-level-id=42e01f")
                line("a=rtpmap:98 rtx/90000")
                line("a=fmtp:98 apt=96")
            }
            if (sending && track != null) {
                line("a=ssrc:${transceiver.ssrc} cname:$ufrag")
                line("a=ssrc:${transceiver.ssrc} msid:$stream ${track.id}")
            }
        }
        return out.toString()
    }
}
