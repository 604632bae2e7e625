/*
 * Wraps a WebRTC handler as one send or receive transport: it produces local tracks, builds
 * consumers for remote tracks once they arrive, and turns handler events into named events on a
 * shared flow. init wires two collectors: handler events go to DataChannelEventSink, which
 * reassembles chunked data-channel messages and maps connection-state changes to "connected",
 * "disconnected" and "close". The shared events flow is in turn read by ConnectionEventSink, which
 * settles transportDeferred. Incoming tracks go into a replaying flow, so consume can match a
 * track by id whether the track arrived before or after the call. init must run before consume or
 * produce.
 */
package app.state

import app.state.ConnectionState as HiveConnectionState
import hive.handlers.Device
import hive.handlers.HiveHandler
import hive.handlers.SendResult
import hive.handlers.SessionResult
import hive.handlers.SignalingHandler
import hive.handlers.HandlerOptions
import hive.handlers.SendOptions
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import rtc.sdp.Logger
import webrtc.events.MediaTrack
import webrtc.events.OfferOptions
import webrtc.events.SessionDescription
import webrtc.events.TransceiverDirection
import webrtc.DataChannel
import webrtc.IceCandidate
import webrtc.TrackEvent
import webrtc.TrackState
import webrtc.state
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.Json

/**
 * Transport layer that creates consumers for incoming tracks and handles peer connection and data channel events
 */
class HiveTransport(
    val id: String,
    val direction: TransceiverDirection,
    val handler: HiveHandler,
    private val scope: CoroutineScope,
    private val logger: Logger,
) : SignalingHandler {
    private val device = Device()
    private val consumers = mutableMapOf<String, HiveConsumer>()
    private val producers = mutableMapOf<String, HiveProducer>()
    /**
     * Has no replay, so a collector only sees events emitted after it subscribes; the extra buffer
     * of 64 lets emit return without waiting for slow collectors until that many are pending.
     */
    private val events = MutableSharedFlow<ConsumerEvent>(extraBufferCapacity = 64)
    /**
     * Replays the last 64 tracks, so a consume call made after its track arrived still finds it,
     * as long as at most 63 newer tracks have come in since.
     */
    private val incoming = MutableSharedFlow<IncomingTrack>(replay = 64)
    /**
     * Arrival time in epoch milliseconds, keyed by track id, later handed to the consumer built
     * for that track.
     */
    private val arrivals = mutableMapOf<String, Long>()
    /**
     * Completed once, by ConnectionEventSink: true on the first "connected", false on the first
     * "close" or "disconnected"; later events cannot change it.
     */
    private val transportDeferred = CompletableDeferred<Boolean>()
    private val dataChannels = mutableMapOf<Int, DataChannel>()
    /**
     * Chunks received so far, keyed by message id, until the whole message is present.
     */
    private val chunks = mutableMapOf<String, MutableList<DCMessageChunked>>()
    private var connectionState = HiveConnectionState.New
    private var connected = false
    private var closed = false

    fun device(): Device = device
    internal fun consumerMap(): MutableMap<String, HiveConsumer> = consumers
    fun producerMap(): MutableMap<String, HiveProducer> = producers
    fun scope(): CoroutineScope = scope
    fun logger(): Logger = logger
    fun events(): MutableSharedFlow<ConsumerEvent> = events
    fun transportDeferred(): CompletableDeferred<Boolean> = transportDeferred
    fun dataChannels(): MutableMap<Int, DataChannel> = dataChannels
    fun chunks(): MutableMap<String, MutableList<DCMessageChunked>> = chunks
    fun connectionState(): HiveConnectionState = connectionState
    fun setConnectionState(state: HiveConnectionState) {
        connectionState = state
    }
    fun isConnected(): Boolean = connected
    fun setConnected(connected: Boolean) {
        this.connected = connected
    }
    fun isClosed(): Boolean = closed
    /**
     * Any direction other than SendOnly, including send-receive, is reported as "Recv".
     */
    fun transportType(): String = if (direction == TransceiverDirection.SendOnly) "Send" else "Recv"
    fun timestampOf(track: MediaTrack): Long? = arrivals[track.id]

    /** Sets up the handler and starts following its events. */
    suspend fun init(options: Map<String, Any?>? = null) {
        // Each track event builds a fresh TrackEventHandler that forwards to _onTrack, so arrivals
        // are recorded and replayed through incoming.
        handler.init(HandlerOptions(direction, options, onTrack = { TrackEventHandler(this).onTrack(it) }))
        // Only a HiveUnifiedPlan handler exposes events; with any other handler type the safe cast
        // yields null and no data-channel or connection-state events are collected.
        scope.launch { (handler as? hive.handlers.HiveUnifiedPlan)?.getEvents()?.collect(DataChannelEventSink(this@HiveTransport)) }
        // Collects events until the scope is cancelled, so transportDeferred can complete from
        // connection changes that happen after init returns.
        scope.launch { InitEventCollector(this@HiveTransport).collect(this) }
    }

    /** The offer that connects the transport, and the callback that applies the server's answer. */
    suspend fun connect(): SessionResult = handler.connect()

    /** The server offers the tracks it will send on a receive transport; returns this side's answer. */
    suspend fun answer(offer: SessionDescription): SessionDescription {
        val peerConnection = handler.getPeerConnection()
        // The remote offer must be applied before createAnswer, and the answer then set as the
        // local description, to match the order of the offer/answer exchange.
        peerConnection.setRemoteDescription(offer)
        val answer = peerConnection.createAnswer(OfferOptions())
        peerConnection.setLocalDescription(answer)
        return answer
    }

    fun _onTrack(event: TrackEvent) {
        // The timestamp is stored before emitting, so a consumer built from this emission can
        // already read it through timestampOf.
        arrivals[event.track.id] = System.currentTimeMillis()
        // tryEmit does not suspend and its result is ignored; only the first stream of the event
        // is kept.
        incoming.tryEmit(IncomingTrack(event.track, event.streams.firstOrNull()))
    }

    /** Makes the consumer of a track that the server announced, once that track arrives. */
    internal suspend fun consume(config: TransportConfig, timeoutMillis: Long = 10_000): HiveConsumer {
        // The exception is built up front from the config, so the timeout path and the failure
        // path inside ConsumerCreationHandler throw the same object.
        val deferred = CompletableDeferred<HiveConsumer>()
        val error = ConsumerException(
            RemoteConsumer(config.consumerId, config.trackId, "", !config.paused, true, config.kind,
                config.producerId, config.producingPeerId, config.appData)
        )
        val job = Job()
        val creation = ConsumerCreationHandler(job, deferred, error, this, config)
        // Runs under its own Job, so a timeout can cancel just this wait for the track without
        // touching other work in the scope.
        scope.launch(job) {
            // Waits for the first incoming track whose id equals the configured track id; because
            // of replay, this also matches a track that arrived earlier.
            creation.consumeHandler(incoming.first { it.track?.id == config.trackId })
        }
        return try {
            // With the default of 10_000 ms, a track that has not arrived and been turned into a
            // consumer within 10 seconds ends in the TimeoutCancellationException branch below.
            withTimeout(timeoutMillis) { deferred.await() }
        } catch (e: kotlinx.coroutines.TimeoutCancellationException) {
            job.cancel()
            throw error
        }
    }

    internal fun onConsumer(consumer: HiveConsumer, scope: CoroutineScope) {
        scope.launch {
            // Suspends until the consumer emits its first "close" event, then drops it from the
            // map; the map therefore keeps only consumers that have not closed.
            consumer.events.filter { CloseEventFilter().filter(it) }.first()
            consumers.remove(consumer.consumerId)
        }
    }

    /**
     * Sends a track: [exchange] takes the offer and the track's ssrc to the server and returns the
     * producer id and the server's answer.
     */
    suspend fun produce(
        params: ProduceParams,
        exchange: suspend (SessionDescription, Long?) -> Pair<String, SessionDescription>,
    ): HiveProducer {
        // A missing track is rejected before anything is sent to the handler.
        val track = params.getTrack() ?: throw IllegalArgumentException("No track to produce")
        val result: SendResult = handler.send(SendOptions(track, params.getStream(), params.getEncodings(), params.getSettings()))
        // The exchange goes after the handler creates the offer and before the callback, because
        // the callback needs the server's answer to finish negotiation and return the local id.
        val (producerId, answer) = exchange(result.offer, result.ssrc)
        val localId = result.callback(answer) ?: throw IllegalStateException("No mid for the sent track")
        val producer = HiveProducer(LocalTrack(producerId, this, localId, track, extras = params.getExtras()?.toMutableMap()), scope, logger)
        // Keyed by the server-assigned producer id, not the local id.
        producers[producerId] = producer
        return producer
    }

    override suspend fun close(transportId: String): SessionResult = handler.stopSending(transportId)

    override suspend fun replaceTrack(transportId: String, track: MediaTrack?) = handler.replaceTrack(transportId, track)

    /** Closes the transport with its producers and consumers. */
    suspend fun close() {
        // Makes close idempotent: a second call returns at once without closing anything again.
        if (closed) return
        closed = true
        // Iterates over copies, so entries removed from the maps while closing do not disturb the
        // loop.
        producers.values.toList().forEach { it.close("transport closed") }
        consumers.values.toList().forEach { it.close("transport closed") }
        handler.close()
        // This "close" reaches ConnectionEventSink, which completes transportDeferred with false
        // if it was not already completed.
        events.emit(ConsumerEvent("close"))
    }

    /**
     * A consumer resembles a single incoming track from a remote peer
     */
    internal class ConsumerCreationHandler(private val job: Job, private val deferred: CompletableDeferred<HiveConsumer>, private val error: ConsumerException, private val transport: HiveTransport, private val config: TransportConfig) {
        suspend fun consumeHandler(incoming: IncomingTrack) {
            try {
                // An ended track cannot be consumed, so the wait fails at once with the prebuilt
                // error instead of running into the timeout.
                if (incoming.track?.state is TrackState.Ended) {
                    job.cancel()
                    deferred.completeExceptionally(error)
                    return
                }

                // registers the incoming producer by its id
                val producer = incoming.stream
                // The stream is registered in the device's producer map under the stream's own id;
                // a missing stream throws and is handled by the catch below.
                transport.device().producers[producer!!.id] = producer

                incoming.track!!.release()

                val consumer = HiveConsumer(
                    RemoteStream(
                        config.consumerId,
                        config.producerId,
                        config.producingPeerId,
                        incoming.track.kind,
                        config.paused,
                        config.appData,
                        producer.id,
                        transport.device(),
                        incoming.track,
                        true,
                        transport.timestampOf(incoming.track),
                    ),
                    transport.scope(),
                    transport.logger()
                )

                // Registered before onConsumer starts watching for the consumer's close, so that
                // removal always has an entry to remove.
                transport.consumerMap()[config.consumerId] = consumer
                transport.onConsumer(
                    consumer,
                    transport.scope()
                )

                transport.logger().log("DyteMediaClient: HiveTransport: Consumer created for producerId = ${config.producerId} trackId = ${config.trackId} producingPeerId = ${config.producingPeerId} + kind = ${config.kind}")

                // Listeners on the shared events flow learn of the consumer before the caller of
                // consume receives it.
                transport.events().emit(ConsumerEvent("newconsumer", consumer))
                job.cancel()
                // complete does not suspend, so the result is still delivered even though this
                // coroutine's job was just cancelled.
                deferred.complete(consumer)
            } catch (error: Throwable) {
                transport.logger().log("ConsumerDebug: Error while creating consumer: $error")
                job.cancel()
                // The caught throwable is only logged; consume's caller always receives the
                // prebuilt ConsumerException.
                deferred.completeExceptionally(this.error)
            }
        }
    }

    /** matches "close" events */
    class CloseEventFilter {
        suspend fun filter(it: ConsumerEvent): Boolean {
            // Exact, case-sensitive match on the event name; the same holds for the other filters
            // below.
            return it.name == "close"
        }
    }

    /** matches "returnConnect" events */
    class ConnectAnswerFilter {
        suspend fun filter(it: ConsumerEvent): Boolean {
            return it.name == "returnConnect"
        }
    }

    /** matches "returnConsume" events */
    class ConsumeAnswerFilter {
        suspend fun filter(it: ConsumerEvent): Boolean {
            return it.name == "returnConsume"
        }
    }

    /** matches "returnConsumePeer" events */
    class ConsumePeerAnswerFilter {
        suspend fun filter(it: ConsumerEvent): Boolean {
            return it.name == "returnConsumePeer"
        }
    }

    /** Forwards track events to [HiveTransport._onTrack]. */
    class TrackEventHandler(private val transport: HiveTransport) {
        suspend fun onTrack(event: TrackEvent) {
            transport._onTrack(event)
        }
    }

    /**
     * Collects the transport events into a [ConnectionEventSink].
     * @param scope Represents a scope for a coroutine.
     * */
    class InitEventCollector(private val transport: HiveTransport) {
        /**
         * Suspends for as long as the events flow is collected, handing each event to a
         * ConnectionEventSink.
         */
        suspend fun collect(scope: CoroutineScope) {
            transport
                .events()
                .collect(ConnectionEventSink(transport))
        }
    }

    class ConnectionEventSink(private val transport: HiveTransport) : FlowCollector<ConsumerEvent> {
        override suspend fun emit(it: ConsumerEvent) {
            onConnectionEvent(it)
        }

        suspend fun onConnectionEvent(it: ConsumerEvent) {
            // Any other event name is ignored here.
            when (it.name) {
                "connected" -> transport.transportDeferred().complete(true)
                "close", "disconnected" -> transport.transportDeferred().complete(false)
            }
        }
    }

    /** Handles data channel messages, connection state changes and ICE candidates. */
    class DataChannelEventSink(private val transport: HiveTransport) : FlowCollector<ConsumerEvent> {
        override suspend fun emit(it: ConsumerEvent) {
            onTransportEvent(it)
        }

        suspend fun onTransportEvent(it: ConsumerEvent) {
            when (it.name) {
                "datachannel" -> {
                    val payload = it.data as Map<String, Any>
                    val channel: DataChannel = payload["channel"] as DataChannel
                    // The first channel seen for an id is kept; later messages with the same id do
                    // not replace it.
                    if (transport.dataChannels().containsKey(channel.id).not()) {
                        transport.dataChannels()[channel.id] = channel
                    }
                    val message: String = payload["message"] as String

                    transport.logger().log("DyteMediaClient: HiveTransport: DataChannel message received - $message on ${channel.label} ${channel.id}")

                    // A chunk that is not valid DCMessageChunked JSON is logged and dropped,
                    // leaving any earlier chunks of its message waiting.
                    val parsed: DCMessageChunked? = try {
                        Json.decodeFromString(DCMessageChunked.serializer(), message)
                    } catch (error: Exception) {
                        transport.logger().log("DyteMediaClient: HiveTransport: Error parsing datachannel message chunk - $error")
                        null
                    }
                    parsed ?: return

                    if (transport.chunks().containsKey(parsed.id).not()) {
                        transport.chunks()[parsed.id] = mutableListOf()
                    }
                    transport.chunks()[parsed.id]?.add(parsed)

                    // Completion is judged by chunk count alone: with count 3 and chunks arriving
                    // with indexes 2, 0 and 1, the third arrival brings the list size to 3, and
                    // sorting gives the order 0, 1, 2 before joining.
                    val finished =
                        transport.chunks()[parsed.id]?.size == parsed.count
                    if (finished) {
                        var assembledMessage = ""
                        transport.chunks()[parsed.id]?.sortedBy { it.chunkIndex }?.forEach {
                            assembledMessage += it.chunk
                        }
                        // Removed before parsing, so a message that fails to parse as DCMessage is
                        // dropped and does not stay buffered.
                        transport.chunks().remove(parsed.id)

                        try {
                            val assembledParsed = Json.decodeFromString(
                                DCMessage.serializer(),
                                assembledMessage
                            )
                            // The assembled message is re-emitted on the shared events flow under
                            // "datachannel", carrying "parsedMessage" instead of the raw
                            // "message".
                            transport.events().emit(
                                ConsumerEvent(
                                    "datachannel",
                                    mapOf(
                                        "channel" to channel,
                                        "parsedMessage" to assembledParsed
                                    )
                                )
                            )
                        } catch (error: Exception) {
                            transport.logger()
                                .error("DyteMediaClient: HiveTransport: Error assembling datachannel message chunks - $error")
                        }
                    }
                }

                "@connectionstatechange" -> {
                    val state = it.data as HiveConnectionState
                    // Repeated reports of the same state are ignored, so each change yields
                    // exactly one set of events.
                    if (state != transport.connectionState()) {
                        transport.logger().log("DyteMediaClient: Hive: ${transport.transportType()} Transport: Connection state changed to ${state.name}")
                        transport.setConnectionState(state)
                        when (state) {
                            HiveConnectionState.Connected -> {
                                transport.setConnected(true)
                                transport.events().emit(ConsumerEvent("connected"))
                            }
                            HiveConnectionState.Disconnected -> {
                                transport.setConnected(false)
                                transport.events().emit(ConsumerEvent("disconnected"))
                            }
                            // Failed and Closed both surface as "close", which ConnectionEventSink
                            // treats as a failed connection.
                            HiveConnectionState.Failed -> {
                                transport.setConnected(false)
                                transport.events().emit(ConsumerEvent("close"))
                            }
                            HiveConnectionState.Closed -> {
                                transport.setConnected(false)
                                transport.events().emit(ConsumerEvent("close"))
                            }
                            else -> Unit
                        }

                        // The generic "connectionstatechange" event is suppressed after close()
                        // has run, although the mapped events above are still emitted.
                        if (transport.isClosed().not()) {
                            transport
                                .events()
                                .emit(ConsumerEvent("connectionstatechange", state))
                        }
                    }
                }

                "@icecandidate" -> {
                    // ICE candidates are forwarded only while the transport has not been closed
                    // with close().
                    if (transport.isClosed().not()) {
                        val iceCandidate = it.data as IceCandidate
                        transport
                            .events()
                            .emit(ConsumerEvent("icecandidate", iceCandidate))
                    }
                }
            }
        }
    }
}
