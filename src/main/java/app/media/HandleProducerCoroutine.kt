/*
 * Collects one producer's transport events in order and acts on each by name: stats, track
 * replacement, encoding changes, spatial-layer limits and close. Request events carry callback and
 * errback functions in their data map, which receive a result or error text. The three update
 * events pause the transport, then call the transport's handler with the producer's localId. Close
 * removes the producer from the transport, closes it on the handler under the transport mutex and
 * emits producerClose.
 */
package app.media

import handlers.ReplaceTrackRequest
import handlers.SetEncodingRequest
import handlers.SpatialLayerRequest
import webrtc.events.MediaTrack as MediaStreamTrack
import webrtc.events.Encoding as RtpEncodingParameters
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.sync.withLock

/**
 * Invoking this suspends until the producer's event flow completes.
 */
class HandleProducerCoroutine(
    private val producerHolder: ProducerHolder,
    private val transport: Transport,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val events = producerHolder.events()
        events.collect(ProducerEventCollector(transport, producerHolder))
    }

    /**
     * Each emit is handled fully before the next event is taken, so events never overlap.
     */
    private class ProducerEventCollector(
        private val transport: Transport,
        private val producerHolder: ProducerHolder,
    ) : FlowCollector<TransportEvent> {

        override suspend fun emit(value: TransportEvent) {
            handleEvent(value)
        }

        private suspend fun handleEvent(event: TransportEvent) {
            val name = event.name
            val data = event.data

            // Names not listed here are ignored, since the when has no else branch.
            when (name) {
                "@getstats" -> {
                    // Both functions must be present in data; a missing entry makes the cast throw
                    // before any work starts.
                    val callback = data?.get("callback") as (Any?) -> Unit
                    val errback = data?.get("errback") as (String) -> Unit

                    // A closed transport answers with errback("close") and never reaches the
                    // handler.
                    if (transport.isClosed) {
                        errback("close")
                    } else {
                        val handler = transport.handler
                        // Without a handler neither callback nor errback runs.
                        if (handler != null) {
                            val stats = handler.getStats(producerHolder.localId)
                            // onCompletion sits before catch, so an upstream failure skips
                            // callback and is then passed to errback as its message; the empty
                            // collect just drains the flow.
                            stats?.asFlow()
                                ?.onCompletion { if (it == null) callback(stats) }
                                ?.catch { errback(it.message.toString()) }
                                ?.collect()
                        }
                    }
                }

                "@replacetrack" -> {
                    val track = data?.get("track") as MediaStreamTrack
                    val callback = data!!["callback"] as (Any?) -> Unit
                    val errback = data["errback"] as (String) -> Unit

                    // pause runs outside the try, so a failure in it escapes the collector instead
                    // of reaching errback.
                    transport.pause()
                    try {
                        val handler = transport.handler
                        if (handler != null) {
                            val request = ReplaceTrackRequest(producerHolder.localId, track)
                            handler.replaceTrack(request)
                        }
                        // The callback receives the event name once the track is handled.
                        callback(name)
                    } catch (e: Throwable) {
                        // errback gets toString(), which includes the exception class, unlike the
                        // stats path that sends only the message.
                        errback(e.toString())
                    }
                }

                "@setrtpencodingparameters" -> {
                    val params = data?.get("params") as RtpEncodingParameters
                    val callback = data?.get("callback") as (Any?) -> Unit
                    val errback = data?.get("errback") as (String) -> Unit

                    transport.pause()
                    try {
                        val handler = transport.handler
                        if (handler != null) {
                            val request = SetEncodingRequest(producerHolder.localId, params)
                            handler.setRtpEncodingParameters(request)
                        }
                        // When no handler is set, the request is skipped but callback still
                        // receives the event name.
                        callback(name)
                    } catch (e: Throwable) {
                        errback(e.toString())
                    }

                    // Logged whether the update succeeded or failed.
                    transport.logger().log("MEDIASOUP: Transport: producer @setrtpencodingparameters event")
                }

                "@setmaxspatiallayer" -> {
                    // spatialLayer must be stored as an Int; any other type or a missing entry
                    // makes the cast throw.
                    val spatialLayer = data?.get("spatialLayer") as Int
                    val callback = data!!["callback"] as (Any?) -> Unit
                    val errback = data["errback"] as (String) -> Unit

                    transport.pause()
                    try {
                        val handler = transport.handler
                        if (handler != null) {
                            val request = SpatialLayerRequest(producerHolder.localId, spatialLayer)
                            handler.setMaxSpatialLayer(request)
                        }
                        callback(name)
                    } catch (e: Throwable) {
                        errback(e.toString())
                    }

                    transport.logger().log("MEDIASOUP: Transport: producer @setmaxspatiallayer event")
                }

                "@close" -> {
                    // Removal happens first, so even a closed transport forgets the producer,
                    // though it then skips the handler and the producerClose event.
                    transport.producers().remove(producerHolder.id)
                    if (transport.isClosed) return

                    // Holding transport.mutex keeps closeProducer from running alongside other
                    // work guarded by the same lock.
                    transport.mutex.withLock {
                        try {
                            // A missing reason entry is passed on as null.
                            transport.handler?.closeProducer(
                                producerHolder.localId,
                                event.data?.get("reason") as String?
                            )
                        } catch (e: Throwable) {
                            // Failures are logged, not rethrown, so producerClose is still
                            // emitted.
                            transport.logger().error("Transport: producer.close() failed: $e")
                        }
                    }
                    // Emitted after the lock is released, keyed by the producer's id rather than
                    // its localId.
                    transport.events().emit(
                        TransportEvent(
                            "producerClose",
                            mapOf("producerId" to producerHolder.id)
                        )
                    )
                }
            }
        }
    }
}
