package app.state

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
class HiveTransport {

    /**
     * A consumer resembles a single incoming track from a remote peer
     */
    class ConsumerCreationHandler(private val job: Job, private val deferred: CompletableDeferred<HiveConsumer>, private val error: ConsumerException, private val transport: HiveTransport, private val config: TransportConfig) {
        suspend fun consumeHandler(scope: IncomingTrack) {
            try {
                if (scope.transport?.state is TrackState.Ended) {
                    job.cancel()
                    deferred.completeExceptionally(error)
                    return
                }

                // registers the incoming producer by its id
                val producer = scope.producer
                transport.consumersMap().producers[producer!!.id] = producer

                scope.transport!!.release()

                val consumer = HiveConsumer(
                    RemoteStream(
                        config.consumerId,
                        config.producerId,
                        config.producingPeerId,
                        scope.transport.kind,
                        config.paused,
                        config.appData,
                        producer.id,
                        transport.consumersMap(),
                        scope.transport,
                        true,
                        transport.timestampOf(scope.transport),
                    ),
                    transport.scope(),
                    transport.logger()
                )

                transport.consumerMap()[config.consumerId] = consumer
                transport.onConsumer(
                    consumer,
                    transport.scope()
                )

                transport.logger().log("DyteMediaClient: HiveTransport: Consumer created for producerId = ${config.producerId} trackId = ${config.trackId} producingPeerId = ${config.producingPeerId} + kind = ${config.kind}")

                transport.events().emit(ConsumerEvent("newconsumer", consumer))
                job.cancel()
                deferred.complete(consumer)
            } catch (error: Error) {
                transport.logger().log("ConsumerDebug: Error while creating consumer: $error")
                job.cancel()
                deferred.completeExceptionally(this.error)
            }
        }
    }

    /** matches "close" events */
    class CloseEventFilter {
        suspend fun filter(it: ConsumerEvent): Boolean {
            return it.label == "close"
        }
    }

    /** matches "returnConnect" events */
    class ConnectAnswerFilter {
        suspend fun filter(it: ConsumerEvent): Boolean {
            return it.label == "returnConnect"
        }
    }

    /** matches "returnConsume" events */
    class ConsumeAnswerFilter {
        suspend fun filter(it: ConsumerEvent): Boolean {
            return it.label == "returnConsume"
        }
    }

    /** matches "returnConsumePeer" events */
    class ConsumePeerAnswerFilter {
        suspend fun filter(it: ConsumerEvent): Boolean {
            return it.label == "returnConsumePeer"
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
            when (it.label) {
                "connected" -> transport.transportDeferred().complete(true)
                "close", "disconnect" -> transport.transportDeferred().complete(false)
            }
        }
    }

    /** Handles data channel messages, connection state changes and ICE candidates. */
    class DataChannelEventSink(private val transport: HiveTransport) : FlowCollector<ConsumerEvent> {
        override suspend fun emit(it: ConsumerEvent) {
            onTransportEvent(it)
        }

        suspend fun onTransportEvent(it: ConsumerEvent) {
            when (it.label) {
                "datachannel" -> {
                    val payload = it.payload as Map<String, Any>
                    val channel: DataChannel = payload["channel"] as DataChannel
                    if (transport.dataChannels().containsKey(channel.id).not()) {
                        transport.dataChannels()[channel.id] = channel
                    }
                    val message: String = payload["message"] as String

                    transport.logger().log("DyteMediaClient: HiveTransport: DataChannel message received - $message on ${channel.label} ${channel.id}")

                    val parsed: DCMessageChunked? = try {
                        Json.decodeFromString(DCMessageChunked.serializer(), message)
                    } catch (error: Exception) {
                        transport.logger().log("DyteMediaClient: HiveTransport: Error parsing datachannel message chunk - $error")
                        null
                    }
                    parsed ?: return

                    if (transport.chunks().containsKey(parsed.chunkIndex).not()) {
                        transport.chunks()[parsed.chunkIndex] = mutableListOf()
                    }
                    transport.chunks()[parsed.chunkIndex]?.add(parsed)

                    val finished =
                        transport.chunks()[parsed.chunkIndex]?.size == parsed.count
                    if (finished) {
                        var assembledMessage = ""
                        transport.chunks()[parsed.chunkIndex]?.forEach {
                            assembledMessage += it.chunk
                        }
                        transport.chunks().remove(parsed.chunkIndex)

                        try {
                            val assembledParsed = Json.decodeFromString(
                                DCMessage.serializer(),
                                assembledMessage
                            )
                            transport.events().emit(
                                ConsumerEvent(
                                    "datachannel",
                                    mapOf(
                                        "channel" to channel,
                                        "parsedMessage" to assembledParsed
                                    )
                                )
                            )
                        } catch (error: Error) {
                            transport.logger()
                                .error("DyteMediaClient: HiveTransport: Error assembling datachannel message chunks - $error")
                        }
                    }
                }

                "@connectionstatechange" -> {
                    val state = it.payload as HiveConnectionState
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

                        if (transport.isClosed().not()) {
                            transport
                                .events()
                                .emit(ConsumerEvent("connectionstatechange", state))
                        }
                    }
                }

                "@icecandidate" -> {
                    if (transport.isClosed().not()) {
                        val iceCandidate = it.payload as IceCandidate
                        transport
                            .events()
                            .emit(ConsumerEvent("icecandidate", iceCandidate))
                    }
                }
            }
        }
    }
}
