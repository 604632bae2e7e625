package app.media

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import sdp.Fingerprint
import sdp.parser.SdpParser
import webrtc.events.MediaTrack

/** An event of a [Transport] or of one of its producers: its name and what it carries. */
class TransportEvent(val name: String, val data: Map<String, Any?>? = null)

/** The DTLS role (the SDP's a=setup) and certificate fingerprint of one side of a transport. */
class DtlsParameters(val role: String?, val fingerprint: Fingerprint?) {
    companion object {
        fun of(sdp: String): DtlsParameters = SdpParser.parse(sdp).media.firstOrNull().let { DtlsParameters(it?.setup, it?.fingerprint) }
    }
}

/**
 * A track sent over a [Transport]: id is the server's producer id, localId its transceiver in the
 * transport's handler. Each request is an "@..." event that the transport runs (HandleProducerCoroutine).
 */
class ProducerHolder(val id: String, val localId: String, val track: MediaTrack) {
    private val events = MutableSharedFlow<TransportEvent>()

    fun events(): Flow<TransportEvent> = events

    /** Emits the request with its callback and errback, and waits for one of them. */
    suspend fun request(name: String, data: Map<String, Any?> = emptyMap()): Any? {
        val answer = CompletableDeferred<Any?>()
        val callback: (Any?) -> Unit = { answer.complete(it) }
        val errback: (String) -> Unit = { answer.completeExceptionally(IllegalStateException(it)) }
        events.subscriptionCount.first { it > 0 }
        events.emit(TransportEvent(name, data + mapOf("callback" to callback, "errback" to errback)))
        return answer.await()
    }

    suspend fun close(reason: String?) {
        events.subscriptionCount.first { it > 0 }
        events.emit(TransportEvent("@close", mapOf("reason" to reason)))
    }
}
