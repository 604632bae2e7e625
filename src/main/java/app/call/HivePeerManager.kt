/*
 * Runs the meeting's media over the media server, with one send transport for self's producers and
 * one receive transport for other peers' tracks. setupTransports builds the send transport first
 * and then the receive transport; a send transport is required before anything can be produced.
 * Producers are kept by track kind, and consumers by consumer id, with maps from producer id to
 * consumer id and from consumer id to peer. The room's producer broadcasts fill the per-peer
 * announcements that consumePeer reads. New consumers, and consumers that are paused or resumed,
 * are announced on the internal event flow.
 */
package app.call

import app.files.MediaUtils
import app.hive.HiveSFUSocketHandler
import app.media.IHive
import app.participant.DeviceKind
import app.state.ConsumerEvent
import app.state.ConsumerInfo
import app.state.ConsumerRequest
import app.state.HiveConsumer
import app.state.HiveProducer
import app.state.HiveTransport
import app.state.ProduceParams
import app.state.TransportConfig
import hive.handlers.HiveUnifiedPlan
import hive.handlers.ProduceSettings
import io.dyte.core.network.models.IceServerData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import listeners.MeetingListener
import media.edge.ConsumeRequest
import media.edge.ConsumerCloseRequest
import media.edge.LeaveRoomRequest
import media.edge.PeerProducerCloseBroadcast
import media.edge.PeerProducerCreateBroadcast
import media.edge.ProduceRequest
import media.edge.ProducerState
import media.edge.ToggleConsumerRequest
import media.edge.ToggleProducerRequest
import media.producer.ProducerKind
import media.transport.CreateTransportRequest
import media.transport.RenegotiateSessionDescriptionRequest
import rtc.sdp.Logger
import sdp.SdpMessage
import sdp.SdpTarget
import socketservice.SocketEvent
import socketservice.SocketMessageListener
import socketservice.SocketService
import transport.TransportOptions
import webrtc.events.LocalAudioTrack
import webrtc.events.LocalVideoTrack
import webrtc.events.MediaKind
import webrtc.events.MediaTrack
import webrtc.events.RtcIceServer
import webrtc.events.SdpType
import webrtc.events.SessionDescription
import webrtc.events.StreamInfo
import webrtc.events.TransceiverDirection

/**
 * The meeting's media over the media server: one send transport for the self producers (kept by
 * [MediaHive]), one receive transport whose tracks the server offers, and the consumers of the
 * other peers' producers, which the room announces through its broadcasts.
 */
class HivePeerManager(
    private val scope: CoroutineScope,
    private val socketHandler: HiveSFUSocketHandler,
    private val socketService: SocketService,
    listeners: List<MeetingListener> = emptyList(),
    private val logger: Logger = MediaLogger(),
    /** Self's microphone and camera tracks, shared when they are turned on after the join. */
    private val tracks: MediaUtils? = null,
) : PeerManager, IHive {
    /**
     * Each new producer is handed to this hive (camera, microphone or screen), and setDeviceId
     * asks it to switch the camera.
     */
    private val hive = MediaHive(scope, socketHandler, listeners)
    private var sendTransport: HiveTransport? = null
    private var recvTransport: HiveTransport? = null
    /**
     * Remembered by transport, so setupTransports without servers, restart and connect rebuild
     * with the last list given (empty until then).
     */
    private var iceServers: List<IceServerData> = emptyList()
    /**
     * At most one producer per kind: a later produce of the same kind takes the map entry.
     */
    private val producers = mutableMapOf<TrackKind, HiveProducer>()
    private val consumers = mutableMapOf<String, HiveConsumer>()
    private val producerIdToConsumerId = mutableMapOf<String, String>()
    /**
     * Producer ids whose consume request is in flight; because the set is synchronized, only one
     * of two concurrent add calls for the same id can succeed.
     */
    private val consuming = java.util.Collections.synchronizedSet(mutableSetOf<String>())
    private val peerOfConsumer = mutableMapOf<String, String>()
    /** The producers that the room announced, by peer. */
    private val peerProducers = mutableMapOf<String, MutableMap<String, ProducerState>>()
    /**
     * The spare buffer lets emit go on without suspending while collectors lag by up to 64 events;
     * with no collector and no replay, emitted events are not kept.
     */
    private val internalEvents = MutableSharedFlow<ConsumerEvent>(extraBufferCapacity = 64)
    /**
     * Applied only to video producers; audio producers get no settings.
     */
    private var codec: String? = null
    private var deviceId: String? = null

    /**
     * Adapts a payload handler to the socket listener; the event number and message id are
     * ignored, and a message without a payload is dropped.
     */
    private fun listener(onMessage: (ByteArray) -> Unit) = object : SocketMessageListener {
        override fun onMessage(event: Int, id: String, payload: ByteArray?) {
            if (payload != null) onMessage(payload)
        }
    }

    /**
     * Guards init, which the constructor calls and callers may call again, so the socket listeners
     * are added only once.
     */
    private var following = false

    // The meeting that creates the manager does not call init, so the manager follows from the start.
    init {
        init()
    }

    /** Follows the server's offers on the receive transport and the room's producers; once. */
    override fun init() {
        if (following) return
        following = true
        // An offer that arrives with no description, or before the receive transport exists, is
        // dropped. The answer is launched in the scope because the listener cannot suspend.
        socketService.addMessageListener(SocketEvent.Event.RENEGOTIATE_SESSION_DESCRIPTION.id, listener { bytes ->
            val request = RenegotiateSessionDescriptionRequest.ADAPTER.decode(bytes)
            val offer = request.description ?: return@listener
            val transport = recvTransport ?: return@listener
            scope.launch { answer(transport, request.transportId, offer) }
        })
        socketService.addMessageListener(SocketEvent.RoomEvent.PEER_PRODUCER_CREATE_BROADCAST.id, listener { bytes ->
            val broadcast = PeerProducerCreateBroadcast.ADAPTER.decode(bytes)
            val producer = broadcast.producer ?: return@listener
            // Keyed by producer id, so a repeated broadcast for the same producer replaces its
            // earlier state.
            peerProducers.getOrPut(broadcast.peerId) { mutableMapOf() }[producer.producerId] = producer
        })
        socketService.addMessageListener(SocketEvent.RoomEvent.PEER_PRODUCER_CLOSE_BROADCAST.id, listener { bytes ->
            val broadcast = PeerProducerCloseBroadcast.ADAPTER.decode(bytes)
            // Only the announcement is removed; a consumer already made for that producer stays
            // open.
            peerProducers[broadcast.peerId]?.remove(broadcast.producer?.producerId)
        })
    }

    /** Answers the server's offer of the tracks it sends on the receive transport. */
    private suspend fun answer(transport: HiveTransport, transportId: String, offer: SdpMessage) {
        // The transport makes the answer from the server's offer, and it goes back with the
        // request's transport id and the subscriber target.
        val answer = transport.answer(SessionDescription(SdpType.Offer, offer.sdp))
        socketHandler.renegotitateSessionDescription(
            RenegotiateSessionDescriptionRequest(transportId, SdpMessage(SdpTarget.SUBSCRIBER, "answer", answer.sdp))
        )
    }

    /**
     * Also stores the servers, so every transport built here updates the list that later rebuilds
     * use.
     */
    private suspend fun transport(direction: TransceiverDirection, options: TransportOptions?, iceServers: List<IceServerData>): HiveTransport {
        this.iceServers = iceServers
        val name = if (direction == TransceiverDirection.SendOnly) "send" else "recv"
        // createFactory returns a factory, which is called at once to get the handler for this
        // transport.
        val transport = HiveTransport(name, direction, HiveUnifiedPlan.createFactory(logger)(), scope, logger)
        val servers = iceServers.map { RtcIceServer(listOf(it.url), it.username, it.credential) }
        // The iceServers pair is added last, so it replaces any iceServers entry in the given
        // options.
        transport.init((options?.options ?: emptyMap()) + ("iceServers" to servers))
        return transport
    }

    /**
     * The order matters: connect, make a local offer, have the server create the transport, and
     * apply its answer. Only then is the transport stored, so if the server refuses or the call
     * throws, sendTransport keeps its old value.
     */
    override suspend fun createSendTransport(transportOptions: TransportOptions?, iceServers: List<IceServerData>) {
        val transport = transport(TransceiverDirection.SendOnly, transportOptions, iceServers)
        val connection = transport.connect()
        val offer = connection.offerSdp()
        val response = socketHandler.createTransport(CreateTransportRequest(false, SdpMessage(SdpTarget.PUBLISHER, "offer", offer.sdp)))
            ?: throw IllegalStateException("The send transport was not created")
        connection.callback()(SessionDescription(SdpType.Answer, response.description!!.sdp))
        sendTransport = transport
    }

    override suspend fun createRecvTransport(transportOptions: TransportOptions?, iceServers: List<IceServerData>) {
        val transport = transport(TransceiverDirection.RecvOnly, transportOptions, iceServers)
        // The receive transport sends no offer; the server later offers its tracks through the
        // renegotiation event, so only a non-null reply is checked here.
        socketHandler.createTransport(CreateTransportRequest(true)) ?: throw IllegalStateException("The receive transport was not created")
        recvTransport = transport
    }

    /**
     * Send is built before receive; a null argument falls back to the stored servers.
     */
    override suspend fun setupTransports(iceServers: List<IceServerData>?) {
        createSendTransport(null, iceServers ?: this.iceServers)
        createRecvTransport(null, iceServers ?: this.iceServers)
    }

    /** Sends a track and hands its producer to [MediaHive], whose close tells the server. */
    private suspend fun produce(track: MediaTrack, kind: TrackKind): HiveProducer {
        val transport = sendTransport ?: throw IllegalStateException("No send transport")
        // The codec setting applies to video tracks only; audio, or no codec, gives null settings.
        val settings = codec?.takeIf { track.kind == MediaKind.Video }?.let { ProduceSettings(it) }
        val params = ProduceParams(track, StreamInfo("self"), null, settings, null, null, null, null)
        // The transport calls this with its local offer and expects the server's producer id
        // paired with the answer.
        val producer = transport.produce(params) { offer, _ ->
            val request = ProduceRequest(
                if (track.kind == MediaKind.Audio) ProducerKind.AUDIO else ProducerKind.VIDEO,
                track.isMuted(),
                kind == TrackKind.SCREENSHARE_VIDEO || kind == TrackKind.SCREENSHARE_AUDIO,
                SdpMessage(SdpTarget.PUBLISHER, "offer", offer.sdp),
            )
            // A null reply throws, so nothing is recorded in producers and the hive is not told.
            val response = socketHandler.produce(request) ?: throw IllegalStateException("The server refused the $kind producer")
            response.producerId to SessionDescription(SdpType.Answer, response.description!!.sdp)
        }
        producers[kind] = producer
        when (kind) {
            TrackKind.CAM -> hive.shareCam(producer)
            TrackKind.MIC -> hive.shareMic(producer)
            else -> hive.shareScreen(producer)
        }
        // MediaHive follows the producer's events from its own coroutine; its close must not be missed.
        producer.getEvents().subscriptionCount.first { it > 0 }
        return producer
    }

    override suspend fun shareMic(track: MediaTrack?) {
        // A null track publishes nothing.
        if (track != null) produce(track, TrackKind.MIC)
    }

    override suspend fun shareCam(track: MediaTrack?) {
        if (track != null) produce(track, TrackKind.CAM)
    }

    /** Shares the screen: its video, and its audio when there is one. */
    override suspend fun produceTrack(track: MediaTrack, otherTrack: MediaTrack?) {
        // The video goes first; if producing the audio throws, the video producer stays published.
        produce(track, TrackKind.SCREENSHARE_VIDEO)
        if (otherTrack != null) produce(otherTrack, TrackKind.SCREENSHARE_AUDIO)
    }

    /**
     * Camera before microphone; either may be null and is then skipped.
     */
    override suspend fun startProducers(videoTrack: MediaTrack?, audioTrack: MediaTrack?) {
        shareCam(videoTrack)
        shareMic(audioTrack)
    }

    /** Unpublishes the producer of a track. */
    override suspend fun stopProducer(track: MediaTrack) {
        // The producer is found by track equality; a track that no producer holds is ignored.
        val kind = producers.entries.firstOrNull { it.value.getTrack() == track }?.key ?: return
        producers.remove(kind)?.close("user")
    }

    override suspend fun cleanupProducers(id: String?) {
        // A null id closes every producer. filter returns a new list, so removing from the map
        // inside forEach is allowed.
        producers.entries.filter { id == null || it.value.getId() == id }.forEach { (kind, producer) ->
            producers.remove(kind)
            producer.close("user")
        }
    }

    override suspend fun closeAll(reason: String) {
        // The producers are copied before closing, and the map is cleared after the loop.
        producers.values.toList().forEach {
            it.close(reason)
            // MediaHive takes the producer's next event only once it has handled the close (told the server).
            it.getEvents().emit(ConsumerEvent("closed"))
        }
        producers.clear()
    }

    suspend fun closeProducers() = closeAll("transport closed")

    /**
     * With no producer of that kind this does nothing; otherwise it pauses or resumes locally
     * first and then tells the server.
     */
    private suspend fun toggle(kind: TrackKind, pause: Boolean) {
        val producer = producers[kind] ?: return
        if (pause) producer.pause() else producer.resume()
        socketHandler.toggleProducer(ToggleProducerRequest(producer.getId(), pause))
    }

    /**
     * Keys are copied because toggle runs suspend calls while looping.
     */
    override suspend fun pause() = producers.keys.toList().forEach { toggle(it, true) }

    override suspend fun resume() = producers.keys.toList().forEach { toggle(it, false) }

    /** Resumes the microphone's or camera's producer; without one, shares its track once the send transport is up. */
    private suspend fun turnOn(kind: TrackKind) = when {
        producers.containsKey(kind) -> toggle(kind, false)
        sendTransport == null -> Unit
        kind == TrackKind.MIC -> shareMic(tracks?.getAudioTrack())
        else -> shareCam(tracks?.getVideoTrack())
    }

    override suspend fun enableVideo() = turnOn(TrackKind.CAM)

    override suspend fun enableAudio() = turnOn(TrackKind.MIC)

    /**
     * Disabling a kind that has no producer is a no-op.
     */
    override suspend fun disableVideo() = toggle(TrackKind.CAM, true)

    override suspend fun disableAudio() = toggle(TrackKind.MIC, true)

    /**
     * With no producer, this returns false; it returns true only for a producer that is not
     * paused.
     */
    override suspend fun isAudioEnabled(): Boolean = producers[TrackKind.MIC]?.isPaused() == false

    override suspend fun isVideoEnabled(): Boolean = producers[TrackKind.CAM]?.isPaused() == false

    /**
     * A screen share counts while its video producer exists and is not closed, whether or not it
     * is paused.
     */
    override suspend fun isScreenSharing(): Boolean = producers[TrackKind.SCREENSHARE_VIDEO]?.isClosed() == false

    override suspend fun isConnected(): Boolean = sendTransport?.isConnected() == true

    override fun getSelfTracks(): Pair<MediaTrack?, LocalVideoTrack?> =
        producers[TrackKind.MIC]?.getTrack() to producers[TrackKind.CAM]?.getTrack() as? LocalVideoTrack

    override fun getTransportStates(): Pair<LocalAudioTrack?, LocalVideoTrack?> =
        producers[TrackKind.MIC]?.getTrack() as? LocalAudioTrack to producers[TrackKind.CAM]?.getTrack() as? LocalVideoTrack

    /**
     * Keyed by transport id; a transport not yet built is left out.
     */
    override fun getIceStats(): Map<String, String> =
        listOfNotNull(sendTransport, recvTransport).associate { it.id to it.connectionState().name }

    /**
     * Asks the server for a consumer of the producer; its track arrives on the receive transport,
     * named by the consumer id. A refused consumer is logged and nothing is recorded.
     */
    override suspend fun consume(request: ConsumerRequest) {
        // One consumer a producer: a request for a producer that has one, or is getting one, is dropped.
        if (producerIdToConsumerId.containsKey(request.producerId) || !consuming.add(request.producerId)) return
        // Example: two concurrent requests for producer P. The first adds P and proceeds, and the
        // second add fails, so it returns. After success, P maps to a consumer, and further
        // requests are dropped until closeConsumer removes it.
        try {
            consumeOnce(request)
        } finally {
            // The in-flight mark is cleared even when consumeOnce throws or is refused, so a later
            // request can try again.
            consuming.remove(request.producerId)
        }
    }

    private suspend fun consumeOnce(request: ConsumerRequest) {
        val transport = recvTransport ?: throw IllegalStateException("No receive transport")
        val response = socketHandler.consume(ConsumeRequest(listOf(request.producerId)))
        // The server's reply maps producer ids to consumer ids; a reply without an entry for this
        // producer counts as refused.
        val consumerId = response?.consumer_ids_map?.consumer_ids?.get(request.producerId)
        if (response == null || !response.status || consumerId == null) {
            logger.error("HivePeerManager: the server refused a consumer of ${request.producerId}")
            return
        }
        val consumer = transport.consume(
            TransportConfig(
                consumerId = consumerId, producerId = request.producerId, producingPeerId = request.peerId,
                kind = request.kind, paused = request.paused, appData = request.appData, trackId = consumerId,
            )
        )
        consumers[consumerId] = consumer
        producerIdToConsumerId[request.producerId] = consumerId
        peerOfConsumer[consumerId] = request.peerId
        // A consumer requested as paused is paused locally right after it is made.
        if (request.paused) consumer.pause()
        // Emitted only after all three maps hold the consumer, so collectors that look it up find
        // it.
        internalEvents.emit(ConsumerEvent("newconsumer", consumer))
    }

    /**
     * A kind of "audio" becomes an audio consumer, and any other kind becomes video; the
     * screen-share flag travels in the app data.
     */
    override suspend fun handleEvent(consumerInfo: ConsumerInfo) = consume(
        ConsumerRequest(
            null, consumerInfo.producerId, consumerInfo.peerId,
            if (consumerInfo.kind == "audio") MediaKind.Audio else MediaKind.Video,
            consumerInfo.paused, mapOf("screenShare" to consumerInfo.screenShare),
        )
    )

    /** Consumes every announced producer of the peer that has no consumer yet, and resumes its paused ones. */
    override suspend fun consumePeer(peerId: String?) {
        // A null or unknown peer does nothing. The announcements are copied because the broadcast
        // listeners can change them while this suspends.
        val announced = peerProducers[peerId ?: return]?.values?.toList() ?: return
        for (producer in announced) {
            val consumerId = producerIdToConsumerId[producer.producerId]
            if (consumerId == null) {
                handleEvent(ConsumerInfo(producer.producerId, if (producer.kind == ProducerKind.AUDIO) "audio" else "video",
                    producer.paused, producer.screenShare, peerId))
            } else if (consumers[consumerId]?.paused == true && !producer.paused) {
                resumeConsumer(consumerId)
            }
        }
    }

    override suspend fun pauseConsumer(id: String) {
        val consumer = consumers[id] ?: return
        // The hive does the pause and the server request; an unknown id is ignored.
        hive.handlePauseConsumer(consumer, ToggleConsumerRequest(id, true))
    }

    override suspend fun resumeConsumer(id: String) {
        val consumer = consumers[id] ?: return
        hive.handleResumeConsumer(consumer, ToggleConsumerRequest(id, false))
    }

    override suspend fun closeConsumer(id: String?) {
        // A null id does nothing; otherwise the server is told.
        closeConsumer(id ?: return, false)
    }

    /** Closes a consumer; with [flag] true only here, without telling the server. */
    override suspend fun closeConsumer(id: String, flag: Boolean?) {
        // An unknown or already closed id returns here, so closing twice is a no-op. Both maps are
        // cleared before the server is told.
        val consumer = consumers.remove(id) ?: return
        producerIdToConsumerId.remove(consumer.producerId)
        peerOfConsumer.remove(id)
        if (flag != true) socketHandler.closeConsumer(ConsumerCloseRequest(listOf(id)))
        consumer.close("closed")
    }

    override suspend fun removePeerConsumers(peerId: String) {
        // The matching ids are copied first, because closeConsumer removes entries from
        // peerOfConsumer while the loop runs.
        peerOfConsumer.filterValues { it == peerId }.keys.toList().forEach { closeConsumer(it) }
        // The peer's announcements are dropped, so a later consumePeer for that peer does nothing.
        peerProducers.remove(peerId)
    }

    override suspend fun resetConsumers(reason: String?) {
        // The flag is true, so each consumer is closed here without a message to the server;
        // reason is not used.
        consumers.keys.toList().forEach { closeConsumer(it, true) }
    }

    suspend fun closeConsumers() = resetConsumers("closed")

    /**
     * Returns the live map rather than a copy, so callers see later changes.
     */
    override fun getConsumers(): Map<String, HiveConsumer> = consumers

    override fun getPeers(): Map<String, HiveConsumer> = consumers

    override fun getProducerIdToConsumerIdMap(): MutableMap<String, String> = producerIdToConsumerId

    override fun getInternalEvents(): Flow<ConsumerEvent> = internalEvents

    /**
     * Rebuilds both transports with the stored ICE servers; restartIce ignores its track and does
     * the same.
     */
    override suspend fun restart() = setupTransports(iceServers)

    override suspend fun restartIce(track: MediaTrack?) = restart()

    suspend fun connect() = setupTransports(iceServers)

    /** Forgets the media state of an earlier join, without telling the server. */
    override fun reset() {
        // Only the producer and consumer bookkeeping is cleared; the transports, announcements,
        // in-flight marks and codec remain.
        producers.clear()
        consumers.clear()
        producerIdToConsumerId.clear()
        peerOfConsumer.clear()
    }

    /** Leaves the media room and closes both transports. */
    override suspend fun close() {
        // Producers close first, then consumers close locally only. The room is left before the
        // two transports are closed.
        closeAll("transport closed")
        resetConsumers("closed")
        socketHandler.leaveRoom(LeaveRoomRequest("closed"))
        sendTransport?.close()
        recvTransport?.close()
    }

    override fun setCodec(codec: String) {
        this.codec = codec
    }

    /** The selected camera's facing ("front", "rear"); the published camera turns when it changes. */
    override fun setDeviceId(deviceId: String) {
        // An unset device counts as the front label. Setting a non-front id first switches the
        // camera; setting the same id again does not.
        if (deviceId != (this.deviceId ?: DeviceKind.FRONT.label)) hive.switchCamera()
        this.deviceId = deviceId
    }

    override suspend fun onPeerLeft(peerId: String) = removePeerConsumers(peerId)

    /**
     * The consumer is looked up by producer id; an unknown producer gives null, which does
     * nothing. reason is not used.
     */
    override suspend fun closeConsumer(producerId: String, reason: String?) = closeConsumer(producerIdToConsumerId[producerId])

    override suspend fun onConsumerResumed(consumerId: String) {
        // Only announces the change; the consumer maps are not touched.
        internalEvents.emit(ConsumerEvent("consumerResumed", consumerId))
    }

    override suspend fun onConsumerPaused(consumerId: String) {
        internalEvents.emit(ConsumerEvent("consumerPaused", consumerId))
    }
}
