package app.media

import kotlinx.coroutines.flow.FlowCollector
import app.state.ConnectionState
import hive.handlers.HiveHandler
import hive.handlers.HiveUnifiedPlan
import hive.handlers.SessionResult
import hive.handlers.HandlerOptions
import hive.handlers.SendOptions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import rtc.sdp.Logger
import webrtc.events.Encoding
import webrtc.events.MediaTrack
import webrtc.events.SessionDescription
import webrtc.events.TransceiverDirection

private class TransportEventCollector<T>(private val transport: Transport) :
    FlowCollector<TransportEvent> {
    override suspend fun emit(value: TransportEvent) {
        when (value.name) {
            "@connect" -> {
                // The data must be present and hold "dtlsParameters"; otherwise the cast fails and
                // throws.
                var dtlsParameters: DtlsParameters = value.data?.get("dtlsParameters") as DtlsParameters
                // This is stored before the pending check, so the parameters are kept even when no
                // "connect" is emitted.
                transport.storeDtlsParameters(dtlsParameters)
                if (transport.isConnectionPending()) return
                transport.eventFlow.emit(
                    TransportEvent("connect", mapOf("dtlsParameters" to transport.localDtlsParameters()))
                )
            }
            "@connectionstatechange" -> {
                val connectionState: String = value.data?.get("state") as String
                // A repeated state is dropped, and nothing is emitted or logged.
                if (connectionState == transport.lastConnectionState()) return
                transport.eventFlow.emit(
                    TransportEvent("connectionstatechange", mapOf("state" to connectionState))
                )
                transport.logger().log("MEDIASOUP: Transport: connection state changed to $connectionState")
            }
        }
    }
}


// Tells whether the event is the "returnProduce" event
private class ProduceReturnData {
    suspend operator fun invoke(event: TransportEvent): Boolean {
        return (event.name == "returnProduce")
    }
}

/**
 * A send transport over the project's WebRTC handler. Each producer asks for its track to be
 * replaced, re-encoded, limited, measured or closed through an "@..." event that the transport
 * runs on the handler (HandleProducerCoroutine); the handler's "@connect" and
 * "@connectionstatechange" come out of [events] as "connect" and "connectionstatechange".
 */
class Transport(
    val id: String,
    val handler: HiveHandler?,
    private val scope: CoroutineScope,
    private val logger: Logger,
) {
    var isClosed = false
        private set
    val mutex = Mutex()
    val eventFlow = MutableSharedFlow<TransportEvent>(extraBufferCapacity = 64)
    private val producers = mutableMapOf<String, ProducerHolder>()
    private val collector = TransportEventCollector<Unit>(this)
    private var dtlsParameters: DtlsParameters? = null
    private var connectionPending = false
    private var connectionState: String? = null

    fun events(): MutableSharedFlow<TransportEvent> = eventFlow
    fun producers(): MutableMap<String, ProducerHolder> = producers
    fun logger(): Logger = logger
    fun storeDtlsParameters(parameters: DtlsParameters) {
        dtlsParameters = parameters
    }
    fun localDtlsParameters(): DtlsParameters? = dtlsParameters
    /** True from a "connect" until the server's answer is applied. */
    fun isConnectionPending(): Boolean = connectionPending
    fun lastConnectionState(): String? = connectionState

    /** Waits for a section that holds the transport (a producer's close) to end. */
    suspend fun pause() = mutex.withLock { }

    private suspend fun onHandlerEvent(event: TransportEvent) {
        collector.emit(event)
        if (event.name == "@connectionstatechange") connectionState = event.data?.get("state") as String
    }

    /** Sets up the handler for sending and follows its connection states. */
    suspend fun init(options: Map<String, Any?>? = null) {
        handler?.init(HandlerOptions(TransceiverDirection.SendOnly, options))
        val states = (handler as? HiveUnifiedPlan)?.getEvents() ?: return
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            states.collect {
                if (it.name == "@connectionstatechange") {
                    onHandlerEvent(TransportEvent(it.name, mapOf("state" to (it.data as ConnectionState).name.lowercase())))
                }
            }
        }
    }

    /**
     * The offer that connects the transport; its DTLS parameters go out with "connect". The
     * returned callback applies the server's answer.
     */
    suspend fun connect(): SessionResult {
        val session = (handler ?: throw IllegalStateException("No handler")).connect()
        onHandlerEvent(TransportEvent("@connect", mapOf("dtlsParameters" to DtlsParameters.of(session.offerSdp().sdp))))
        connectionPending = true
        return SessionResult(session.offerSdp()) { answer ->
            session.callback()(answer)
            connectionPending = false
        }
    }

    /**
     * Sends a track: "produce" carries its kind and offer, and the owner answers with
     * "returnProduce" holding the producer id and the server's answer.
     */
    suspend fun produce(track: MediaTrack, encodings: List<Encoding>? = null): ProducerHolder = coroutineScope {
        val sent = (handler ?: throw IllegalStateException("No handler")).send(SendOptions(track, null, encodings))
        val reply = async(start = CoroutineStart.UNDISPATCHED) { eventFlow.first { ProduceReturnData()(it) } }
        eventFlow.emit(TransportEvent("produce", mapOf("kind" to track.kind, "offer" to sent.offer, "ssrc" to sent.ssrc)))
        val data = reply.await().data!!
        val localId = sent.callback(data["answer"] as SessionDescription) ?: throw IllegalStateException("No mid for the sent track")
        val producer = ProducerHolder(data["id"] as String, localId, track)
        producers[producer.id] = producer
        scope.launch(start = CoroutineStart.UNDISPATCHED) { HandleProducerCoroutine(producer, this@Transport)(this) }
        producer
    }

    fun close() {
        if (isClosed) return
        isClosed = true
        handler?.close()
        eventFlow.tryEmit(TransportEvent("close"))
    }
}
