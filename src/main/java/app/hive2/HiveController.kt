/*
 * Joins a media room over a socket and keeps a local record of remote producers in step with the
 * room's broadcasts. joinRoom sends the room join request and stops if self is waitlisted.
 * Otherwise it loads the meeting start time and calls joinMediaRoom, which sets up transports.
 * completeJoinRoom then hands the join response to the participant controller, publishes self's
 * mic and camera, and records or consumes every producer already in the room. After init has
 * registered the socket listeners, most broadcasts are dropped until roomJoined turns true.
 * Consume requests run on one single-threaded scope under a mutex, and activatePeer and
 * deactivatePeer resume or pause consumers as peers come into or leave view.
 */
package app.hive2

import app.call.ProducerManager
import app.hive.HiveSocketHandler
import base.ControllerListener
import app.models.RoomJoinedPayload
import settings.MeetingType
import app.participant.RoomParticipants
import app.participant.WaitListStatus
import common.RoomResult as TaskResult
import app.roomsocket.RoomSocketHandler
import app.roomsocket.RoomStageState
import socketservice.SocketEvent as SocketEvents
import socketservice.SocketMessageListener
import socketservice.SocketService
import app.socketmodels.ParticipantFlags
import app.socketmodels.ParticipantInfo
import app.socketmodels.PeerAudioStateModel
import app.socketmodels.PeerLeftModel
import app.socketmodels.PresetInfo
import app.socketmodels.SelectedPeers
import payloads.ParticipantInfoStatus as WebSocketStageStatus
import app.state.ConsumerRequest
import app.state.HiveTransport
import app.util.JsonUtils
import helpers.JsonValueConverter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import media.edge.GlobalPeerPinningBroadcast
import media.edge.PeerInfo
import media.edge.PeerJoinCompleteResponse
import media.edge.PeerJoinRequest
import media.edge.PeerLeaveBroadcast
import media.edge.PeerProducerCloseBroadcast
import media.edge.PeerProducerCreateBroadcast
import media.edge.PeerProducerToggleBroadcast
import media.edge.SelectedPeersDiffResponse
import media.edge.SelectedPeersResponse
import media.producer.ProducerKind
import observability.Logger
import socket.room.BroadcastMessage
import socket.room.GetRoomInfoResponse
import socket.room.JoinRoomRequest
import socket.room.JoinRoomResponse
import socket.room.RoomPeer
import webrtc.TrackKind
import webrtc.TransportDirection
import app.join.JoinRoomModel
import app.media.IHive
import app.meeting.MeetingListener
import payloads.ConsumerClosedModel
import payloads.ConsumerUnmutedModel
import payloads.PeerUserEvent
import app.proto.PeerJoinBroadcast
import app.proto.media.ProducerToggle
import app.room.MeetingState
import app.socket.EventData
import app.state.ConsumerEvent
import app.state.HiveConsumer
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class HiveController(
    controllerContainer: ControllerContainer,
    private val socketHandler: HiveSocketHandler,
    private val json: Json,
    private val socketService: SocketService,
    private val roomSocketHandler: RoomSocketHandler
): BaseController(controllerContainer), RoomConnector, ControllerListener {
    /**
     * Must be assigned before broadcasts arrive: the listeners read joined participants from it.
     * An access before assignment throws inside their try blocks, so the message is only logged.
     */
    lateinit var data: RoomParticipants
    /**
     * Turned true only at the end of a join that gets through completeJoinRoom's main steps, and
     * false again in onRoomLeft. Most socket listeners return at once while it is false.
     */
    private var roomJoined = false
    /**
     * Set by joinMediaRoom and cleared by completeJoinRoom once the join response has been handed
     * on. While it is set and roomJoined is still false, reconnectTransport does nothing.
     */
    private var joinPending = false
    /**
     * joinRoom fills each callback only when it is empty, so the first caller's callback stays
     * until completeJoinRoom runs it and clears it.
     */
    private var joinCallback: (() -> Unit)? = null
    private var joinFailureCallback: (() -> Unit)? = null
    private val logger = Logger

    /**
     * Resolved on first use. If mediaManager is not a ProducerManager, that first use throws
     * ClassCastException.
     */
    private val roomController: ProducerManager by lazy {
        controllerContainer.mediaManager as ProducerManager
    }

    private val retryLimit = 6
    private var pausedProducers = mutableSetOf<String>()
    /**
     * Holds one entry per remote producer known here, including producers that have no consumer
     * yet. activatePeer reads it to find which producers still need consuming, and the toggle
     * listener keeps each entry's paused flag current.
     */
    private var consumers = mutableListOf<ConsumerInfo>()
    /**
     * Serialises consume and consumePeer calls from createConsumer and activatePeer, so requests
     * for one producer are issued one after another.
     */
    private val mutex = Mutex()
    /**
     * Every coroutine launched here runs on one dedicated thread. Work from different listeners
     * can therefore interleave only at suspension points and never runs in parallel.
     */
    private val scope = CoroutineScope(newSingleThreadContext("HiveController"))

    /**
     * Read afresh on each access. Listeners compare it with a broadcast's peer id to recognise
     * self.
     */
    private val peerIdOrNull: String
        get() = controllerContainer.metaController.getPeerId()

    private suspend fun completeJoinRoom() {
        try {
            // A failed stage-state fetch is tolerated. The null that results makes self and every
            // peer OFF_STAGE in the payload.
            val roomStageState = try {
                roomSocketHandler.getRoomStageState()
            } catch (e: Exception) {
                logger.warn("HiveController::completeJoinRoom::getRoomStageState failed -> " + e.message)
                null
            }
            // A missing join-complete response throws here. The outer catch then reports
            // RoomJoinState.Failed and runs the failure callback.
            val joinResponse = socketHandler.getJoinCompleteResponse()!!
            val roomJoinedPayload = getRoomJoinedPayload(joinResponse, roomStageState)
            controllerContainer.participantController.handleRoomJoined(roomJoinedPayload)
            controllerContainer.participantController.onPinPeer(joinResponse.roomState?.pinnedPeerIds?.firstOrNull())
            controllerContainer.internalEventsEmitter.emitEvent { it.onRoomJoined(roomJoinedPayload) }
            // The flags flip after the participant controller and internal listeners have the
            // payload. Broadcasts that arrive earlier are dropped by the listeners' roomJoined
            // checks, and the peer list from the join response covers them instead.
            joinPending = false
            roomJoined = true
            val mediaPermissions = controllerContainer.metaController.getMediaPermissions()
            // The mic is shared only when the publish permission, the media permission and self's
            // audioEnabled all hold.
            if (controllerContainer.selfController.canPublishAudio() &&
                mediaPermissions.canProduceAudio() &&
                controllerContainer.selfController.getSelf().audioEnabled
            ) {
                logger.info("HiveController: shareMic completeJoinRoom")
                roomController.shareMic(controllerContainer.platformUtilsProvider.getMediaUtils().getAudioTrack())
            }
            // Unlike createProducers, the camera here also needs self to be ON_STAGE. A self that
            // is off stage joins without video.
            if (controllerContainer.selfController.canPublishVideo() &&
                controllerContainer.selfController.getSelf().videoEnabled &&
                mediaPermissions.canProduceVideo() &&
                controllerContainer.selfController.getSelf().stageStatus == StageStatus.ON_STAGE
            ) {
                logger.info("HiveController: shareCam completeJoinRoom")
                roomController.shareCam(controllerContainer.platformUtilsProvider.getMediaUtils().getVideoTrack())
            }
            val selfTracks = roomController.getSelfTracks()
            // The second element of the pair is what becomes self's video track.
            controllerContainer.selfController.getSelf().setVideoTrack(selfTracks.second)
            controllerContainer.selfController.setRoomJoined(true)
            // A missing audio-peer list becomes empty, while the compulsory list is passed on as
            // given, null included.
            controllerContainer.participantController.onSelectedPeers(
                SelectedPeers(
                    joinResponse.selectedPeers?.audioPeers ?: emptyList(),
                    joinResponse.selectedPeers?.compulsoryPeers
                )
            )
            if (controllerContainer.metaController.getMeetingType() == MeetingType.LIVESTREAM) {
                controllerContainer.livestreamController.refreshState()
            }
            controllerContainer.roomStateNotifier.notify(
                RoomJoinState.Joined(controllerContainer.selfController.getSelf())
            )
            // Each existing producer first sets the peer's mute state and is then recorded and
            // possibly consumed. For example, a peer with a paused mic and a live camera gives
            // onPeerAudioMuted and onPeerVideoUnmuted, plus two entries. The audio is consumed at
            // once, and the video only if the peer is active.
            for (peer in joinResponse.peers) {
                for (producer in peer.producers) {
                    onPeerProducer(peer.peerId, producer.kind, producer.paused, producer.screenShare)
                    createConsumer(
                        ConsumerInfo(
                            producer.producerId,
                            if (producer.kind == ProducerKind.AUDIO) "audio" else "video",
                            producer.paused,
                            producer.screenShare,
                            peer.peerId
                        )
                    )
                }
            }
            controllerContainer.participantController.refreshGridParticipants()
            controllerContainer.featureController.onRoomJoined()
            controllerContainer.meetingController.onRoomJoined()
            logger.info("HiveController: Join room completed")
            // The callback is copied before being cleared and is run on MainScope, so the caller's
            // code runs on the main dispatcher rather than on this controller's thread.
            val onRoomJoined = joinCallback
            if (onRoomJoined != null) {
                MainScope().launch { onRoomJoined.invoke() }
                joinCallback = null
            }
        } catch (e: Exception) {
            logger.error("HiveController: join room failed", e)
            controllerContainer.roomStateNotifier.notify(RoomJoinState.Failed(e))
            val onRoomJoinFailed = joinFailureCallback
            if (onRoomJoinFailed != null) {
                MainScope().launch { onRoomJoinFailed.invoke() }
                joinFailureCallback = null
            }
        }
    }

    /**
     * Every producer is recorded, but only audio, screen shares and producers of peers in the
     * active set are consumed at once. A camera of a peer off the grid waits for activatePeer to
     * consume it.
     */
    private fun createConsumer(consumer: ConsumerInfo) {
        consumers.add(consumer)
        if (consumer.kind == "audio" || consumer.screenShare ||
            controllerContainer.participantController.getActivePeerIds().contains(consumer.peerId)
        ) {
            logger.info("HiveDebug: handling new consumer")
            // The consume request is launched on scope and issued under the mutex, so it can run
            // after this method has returned.
            scope.launch {
                mutex.withLock {
                    roomController.consume(
                        ConsumerRequest(
                            null,
                            consumer.producerId,
                            consumer.peerId,
                            if (consumer.kind == "audio") TrackKind.Audio else TrackKind.Video,
                            consumer.paused,
                            mapOf("screenShare" to consumer.screenShare)
                        )
                    )
                }
            }
        }
    }

    private fun getRoomJoinedPayload(
        joinResponse: PeerJoinCompleteResponse,
        roomStageState: RoomStageState?
    ): RoomJoinedPayload {
        // Self's stage status is looked up by userId and falls back to OFF_STAGE when no stage
        // state was fetched.
        val stageStatus = roomStageState?.let {
            getPeerStageStatus(it, controllerContainer.selfController.getSelf().userId)
        } ?: WebSocketStageStatus.OFF_STAGE
        val peers = joinResponse.peers.map { toParticipantInfo(it, roomStageState) }
        return RoomJoinedPayload(peers = peers, stageStatus = stageStatus)
    }

    /**
     * Suspends for as long as the events flow keeps going, so init launches it on its own
     * coroutine.
     */
    private suspend fun handleHiveInternalEvents() {
        roomController.getInternalEvents().collect { event ->
            controllerContainer.participantController.handleHiveEvent(event)
        }
    }

    private fun registerSocketListeners() {
        // This listener has no roomJoined check of its own. The payload is passed on undecoded.
        val peerJoinedListener = object : SocketMessageListener {
            override fun onMessage(event: Int, id: String, payload: ByteArray?) {
                scope.launch {
                    controllerContainer.participantController.onPeerJoinedBroadcast(payload)
                }
            }
        }
        val producerCreatedListener = object : SocketMessageListener {
            override fun onMessage(event: Int, id: String, payload: ByteArray?) {
                // Before the join completes, producer broadcasts are dropped, and the join
                // response's peer list supplies those producers instead.
                if (!roomJoined) return
                try {
                    val broadcast = PeerProducerCreateBroadcast.ADAPTER.decode(payload!!)
                    // Self's own producers are never consumed.
                    if (broadcast.peerId == peerIdOrNull) return
                    val producer = broadcast.producer
                    logger.info(
                        "HiveController: Producer created broadcast: " + broadcast.peerId + "Producer id: " +
                            producer?.producerId
                    )
                    val peer = data.getJoinedParticipants().firstOrNull { it.id == broadcast.peerId }
                    // An unknown peer is only logged, and its producer is still recorded and
                    // handed to createConsumer.
                    if (peer == null) {
                        logger.info("Peer not found for producer ${producer?.producerId} ")
                    }
                    val consumer = ConsumerInfo(
                        producer!!.producerId,
                        if (producer.kind == ProducerKind.AUDIO) "audio" else "video",
                        producer.paused,
                        producer.screenShare,
                        broadcast.peerId
                    )
                    logger.info("HiveDebug: Producer meta ${consumer.kind}")
                    createConsumer(consumer)
                    onPeerProducer(broadcast.peerId, producer.kind, producer.paused, producer.screenShare)
                } catch (e: Exception) {
                    logger.info("HiveController: Error in peer producer create broadcast")
                }
            }
        }
        val producerToggleListener = object : SocketMessageListener {
            override fun onMessage(event: Int, id: String, payload: ByteArray?) {
                if (!roomJoined) return
                try {
                    val broadcast = PeerProducerToggleBroadcast.ADAPTER.decode(payload!!)
                    val producer = broadcast.producer
                    // Anything not AUDIO, a null producer included, is treated as video.
                    val kind = if (producer?.kind == ProducerKind.AUDIO) TrackKind.Audio else TrackKind.Video
                    // When the server pauses one of self's producers, the matching local device is
                    // turned off and nothing more happens. A toggle of self that unpauses falls
                    // through to the handling below.
                    if (broadcast.peerId == peerIdOrNull) {
                        if (producer!!.paused) {
                            if (kind == TrackKind.Audio && controllerContainer.selfController.getSelf().audioOn) {
                                scope.launch { controllerContainer.selfController.disableAudio() }
                            } else if (kind == TrackKind.Video &&
                                controllerContainer.selfController.getSelf().videoEnabled
                            ) {
                                scope.launch { controllerContainer.selfController.disableVideo() }
                            }
                            return
                        }
                    }
                    logger.info(
                        "HiveController: Producer toggle broadcast: " + broadcast.peerId + " producer id: " +
                            producer?.producerId
                    )
                    // Toggles for peers that are not among the joined participants are dropped.
                    val peer = data.getJoinedParticipants().firstOrNull { it.id == broadcast.peerId } ?: return
                    if (producer!!.kind == ProducerKind.AUDIO) {
                        if (producer.paused) {
                            controllerContainer.participantController.onPeerAudioMuted(PeerAudioStateModel(peer.id))
                        } else {
                            controllerContainer.participantController.onPeerAudioUnmuted(PeerAudioStateModel(peer.id))
                        }
                    }
                    // screenShare is passed as false, so each non-audio toggle is reported as a
                    // camera mute or unmute.
                    if (producer.kind != ProducerKind.AUDIO) onPeerProducer(peer.id, producer.kind, producer.paused, false)
                    // The recorded flag is updated so that activatePeer later resumes only
                    // producers that are live.
                    consumers.firstOrNull { it.producerId == producer.producerId }?.paused = producer.paused
                    // Every consumer of this producer and kind whose paused state differs from the
                    // producer is paused or resumed. That work is launched on Dispatchers.Default
                    // rather than on scope.
                    val producerConsumers = roomController.getConsumers().values
                        .filter { it.producerId == producer.producerId && it.kind == kind }
                    for (consumer in producerConsumers) {
                        if (consumer.paused != producer.paused) {
                            logger.info("HiveController: Consumer state is mismatched for \$")
                            CoroutineScope(Dispatchers.Default).launch {
                                if (producer.paused) {
                                    roomController.pauseConsumer(consumer.id)
                                } else {
                                    roomController.resumeConsumer(consumer.id)
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    logger.info("HiveController: Error in producer toggle broadcast handler")
                }
            }
        }
        val selectedPeersListener = object : SocketMessageListener {
            override fun onMessage(event: Int, id: String, payload: ByteArray?) {
                if (!roomJoined) return
                try {
                    // An empty or undecodable payload ends in the catch, and the selection is left
                    // unchanged.
                    val response = SelectedPeersResponse.ADAPTER.decode(payload!!)
                    logger.info("HiveController: Selected peers: ${response.audioPeers} ${response.compulsoryPeers}")
                    controllerContainer.participantController.onSelectedPeers(
                        SelectedPeers(response.audioPeers, response.compulsoryPeers)
                    )
                } catch (e: Exception) {
                    logger.info("HiveController: Error in selected peer $e")
                }
            }
        }
        val selectedPeersDiffListener = object : SocketMessageListener {
            override fun onMessage(event: Int, id: String, payload: ByteArray?) {
                if (!roomJoined) return
                try {
                    val response = SelectedPeersDiffResponse.ADAPTER.decode(payload!!)
                    // Each entry keeps its peer id and priority, and the list is passed whole to
                    // the participant controller.
                    val entries = response.entries.map { SelectedPeerDiff(it.peerId, it.priority) }
                    controllerContainer.participantController.onSelectedPeersDiff(entries)
                } catch (e: Exception) {
                    logger.info("HiveController: Error in selected peer diff $e")
                }
            }
        }
        val peerLeftListener = object : SocketMessageListener {
            override fun onMessage(event: Int, id: String, payload: ByteArray?) {
                if (!roomJoined) return
                try {
                    val peerId = PeerLeaveBroadcast.ADAPTER.decode(payload!!).peerId
                    // A leave broadcast carrying self's own id means self was removed, so only
                    // onRemovedFromRoom runs.
                    if (peerId == peerIdOrNull) {
                        controllerContainer.selfController.onRemovedFromRoom()
                        return
                    }
                    logger.info("HiveController: Peer left broadcast: $peerId")
                    // Blocks the socket callback until the peer's consumers are removed, so
                    // onPeerLeft runs afterwards.
                    runBlocking { roomController.removePeerConsumers(peerId) }
                    controllerContainer.participantController.onPeerLeft(PeerLeftModel(peerId))
                } catch (e: Exception) {
                    logger.info("HiveController: Error in peer left broadcast $e")
                }
            }
        }
        val producerClosedListener = object : SocketMessageListener {
            override fun onMessage(event: Int, id: String, payload: ByteArray?) {
                if (!roomJoined) return
                try {
                    val broadcast = PeerProducerCloseBroadcast.ADAPTER.decode(payload!!)
                    if (broadcast.peerId == peerIdOrNull) return
                    val producer = broadcast.producer
                    logger.info("HiveController: Producer closed broadcast " + broadcast.peerId)
                    // The list is replaced by a filtered copy rather than edited in place.
                    consumers = consumers
                        .filter { it.producerId != producer!!.producerId }
                        .toMutableList()
                    val producerId = producer!!.producerId
                    // A missing mapping is only logged, and closeConsumer is then called with the
                    // null id.
                    val consumerId = roomController.getProducerIdToConsumerIdMap()[producerId]
                    if (consumerId == null) {
                        logger.info("HiveController: No consumer found for producer: $producerId")
                    }
                    logger.info("HiveController: Closing consumer $consumerId for $producerId")
                    runBlocking { roomController.closeConsumer(consumerId) }
                    // A screen share's end is reported only for a peer that is still among the
                    // joined participants.
                    if (producer.screenShare) {
                        val peer = data.getJoinedParticipants().firstOrNull { it.id == broadcast.peerId }
                        if (peer != null) {
                            val participant = data.getJoinedParticipants().firstOrNull { it.id == broadcast.peerId }
                            if (participant != null) {
                                controllerContainer.participantController.onPeerScreenShareEnded(participant)
                            }
                        }
                    }
                    logger.info("HiveController: Closed consumer $consumerId")
                    // The producer's mapping is dropped only after its consumer has been closed.
                    roomController.getProducerIdToConsumerIdMap().remove(producerId)
                } catch (e: Exception) {
                    logger.info("HiveController: Error on Producer close broadcast $e")
                }
            }
        }
        val peerPinnedListener = object : SocketMessageListener {
            override fun onMessage(event: Int, id: String, payload: ByteArray?) {
                if (!roomJoined) return
                try {
                    // A null payload, or a broadcast with an empty peer id, clears the pin.
                    if (payload != null) {
                        val peerId = GlobalPeerPinningBroadcast.ADAPTER.decode(payload).peerId
                        logger.info("HiveController: Pinning peerId: $peerId")
                        controllerContainer.participantController.onPinPeer(peerId.ifEmpty { null })
                    } else {
                        controllerContainer.participantController.onPinPeer(null)
                    }
                } catch (e: Exception) {
                    logger.info("HiveController: Error on global peer pin broadcast $e")
                }
            }
        }
        // Unlike the other listeners, this one has no roomJoined check, and a null payload is
        // ignored.
        val broadcastMessageListener = object : SocketMessageListener {
            override fun onMessage(event: Int, id: String, payload: ByteArray?) {
                if (payload != null) {
                    try {
                        val message = BroadcastMessage.ADAPTER.decode(payload)
                        // The inner payload must parse to a JSON object. Anything else throws and
                        // is logged.
                        val payloadJson = JsonUtils.parse(json, message.payload).jsonObject
                        val values = HashMap<String, Any>()
                        for ((key, value) in payloadJson) {
                            // Only primitive values that the converter accepts are kept. For
                            // example, {"a":1,"b":{"c":2}} yields values holding just "a".
                            val primitive = value as? JsonPrimitive ?: continue
                            val converted = JsonValueConverter.convert(primitive) ?: continue
                            values[key] = converted
                        }
                        controllerContainer.selfController.emitEvent { it.onBroadcastMessage(message, values) }
                    } catch (e: Exception) {
                        logger.error("HiveController: Error in broadcast message $e")
                    }
                }
            }
        }
        // The listeners are passed by position, so their order must follow the parameters of
        // subscribeToBroadcasts.
        socketHandler.subscribeToBroadcasts(
            peerJoinedListener,
            producerCreatedListener,
            producerToggleListener,
            selectedPeersListener,
            selectedPeersDiffListener,
            peerLeftListener,
            producerClosedListener,
            peerPinnedListener,
            broadcastMessageListener
        )
    }

    private suspend fun joinMediaRoom() {
        // The media manager is reset first, so a rejoin starts without consumers or producers from
        // an earlier session.
        roomController.reset()
        joinPending = true
        logger.info("HiveController: Join room started")
        controllerContainer.roomStateNotifier.notify(RoomJoinState.Joining)
        try {
            val joinRequest = PeerJoinRequest(controllerContainer.selfController.getSelf().displayName, false, "")
            // The order matters: the request is sent, the transports are set up, then
            // completeJoinRoom reads the join response. completeJoinRoom catches its own errors,
            // so this catch covers only the request and the transport setup.
            socketHandler.sendJoinRoomRequest(joinRequest)
            roomController.setupTransports()
            completeJoinRoom()
        } catch (e: Exception) {
            logger.error("HiveController: Error on sending join room request: $e")
            controllerContainer.roomStateNotifier.notify(RoomJoinState.Failed(e))
        }
    }

    private suspend fun loadMeetingStartedTimestamp(): TaskResult<Unit, Exception> {
        return try {
            val response = socketService.requestResponse(SocketEvents.RoomEvent.GET_ROOM_INFO.id, null)
                ?: throw Exception("GET_ROOM_INFO response is null")
            val room = GetRoomInfoResponse.ADAPTER.decode(response).room
                ?: throw Exception("GET_ROOM_INFO room field is null")
            // createdAt is in seconds. For example, 5 becomes 5000 ms.
            val startedAtMillis = room.createdAt * 1000
            // With whole seconds, the ISO string has no fraction, so replacing Z adds .000 before
            // it and gives a millisecond-precision timestamp.
            val startedAt = Instant.fromEpochMilliseconds(startedAtMillis).toString().replace("Z", ".000Z")
            controllerContainer.metaController.setMeetingStartedTimestamp(startedAt)
            TaskResult.Success(Unit)
        } catch (e: Exception) {
            TaskResult.Failure(e)
        }
    }

    private fun resetState() {
        // Fresh collections replace the old ones, so nothing recorded from the previous session
        // survives.
        consumers = mutableListOf()
        pausedProducers = mutableSetOf()
    }

    private fun registerRoomListener() {
        // This makes the controller receive the internal events it emits, onRoomLeft among them.
        controllerContainer.internalEventsEmitter.addListener(this)
    }

    override fun disconnectMedia() {
        // This does nothing unless self has joined. The records are cleared at once, while
        // consumers, producers and the manager are closed later on scope, in that order.
        if (controllerContainer.selfController.isRoomJoined()) {
            resetState()
            scope.launch {
                controllerContainer.mediaManager.closeConsumers()
                controllerContainer.mediaManager.closeProducers()
                controllerContainer.mediaManager.reset()
            }
            // Runs right away, possibly before the launched closing work.
            controllerContainer.platformUtilsProvider.getVideoUtils().dispose()
        }
    }

    override fun connectToRoomNode() {
        super<ControllerListener>.connectToRoomNode()
        // The join runs on scope, so this returns before the join finishes.
        scope.launch {
            joinRoom()
        }
    }

    suspend fun activatePeer(peerId: String?, screenshare: Boolean? = false) {
        logger.info("HiveDebug: in activate peer")
        // Only producers in the local record are considered. A peer with none is left alone.
        val peerConsumers = consumers.filter { it.peerId == peerId }
        if (peerConsumers.isEmpty()) {
            logger.info("HiveUtils: activatePeer $peerId: Not an active peer")
            return
        }
        if (screenshare != true) {
            val consumersToResume = ArrayList<String>()
            // all stops at the first producer without a consumer, so the resume list can be
            // partial. In that case it is discarded by the branch below.
            val allConsumersCreated = peerConsumers.all { info ->
                val consumerId = roomController.getProducerIdToConsumerIdMap()[info.producerId]
                if (consumerId == null) {
                    false
                } else {
                    val consumer = roomController.getConsumers()[consumerId]
                    // A consumer is queued for resuming only when its producer is recorded as live
                    // but the consumer is paused.
                    if (consumer != null && !info.paused && consumer.paused) {
                        consumersToResume.add(consumerId)
                    }
                    true
                }
            }
            // For example, if a peer's audio has a consumer but its camera does not, the camera is
            // consumed, consumePeer runs, and nothing is resumed.
            if (!allConsumersCreated) {
                mutex.withLock {
                    // The recorded producers (the join's list among them) that have no consumer yet.
                    for (info in peerConsumers.filter { roomController.getProducerIdToConsumerIdMap()[it.producerId] == null }) {
                        val kind = if (info.kind == "audio") TrackKind.Audio else TrackKind.Video
                        roomController.consume(ConsumerRequest(null, info.producerId, info.peerId, kind, info.paused, mapOf("screenShare" to info.screenShare)))
                    }
                    roomController.consumePeer(peerId)
                }
                return
            }
            // Every producer has a consumer here, so only consumers whose producers are live are
            // resumed.
            for (consumerId in consumersToResume) {
                roomController.resumeConsumer(consumerId)
            }
            return
        }
        // A screen-share activation skips the per-producer checks and asks consumePeer for the
        // whole peer.
        mutex.withLock {
            roomController.consumePeer(peerId)
        }
    }

    override fun connectMedia() {
        // This runs only for a self that has joined: the manager reconnects, then the full room
        // join runs again on scope.
        if (controllerContainer.selfController.isRoomJoined()) {
            scope.launch {
                controllerContainer.mediaManager.connect()
                joinRoom()
            }
        }
    }

    suspend fun deactivatePeer(peerId: String?) {
        // Only the peer's camera consumers that exist are paused. Producers with no consumer are
        // skipped.
        val peerConsumers = consumers.filter { it.peerId == peerId }
        logger.info("HiveUtils: deactivatePeer $peerId")
        for (consumer in peerConsumers) {
            // Audio and screen-share entries are skipped, so only the peer's video is paused.
            if (consumer.kind == "audio" || (consumer.kind == "video" && consumer.screenShare)) {
                logger.info("HiveUtils: We don't want to pause audio or screenshare")
                continue
            }
            val consumerId = roomController.getProducerIdToConsumerIdMap()[consumer.producerId]
            if (consumerId == null) {
                logger.info("HiveUtils: Consumer not found in deactivate producers ${consumer.producerId}")
                continue
            }
            roomController.pauseConsumer(consumerId)
            pausedProducers.remove(peerId)
        }
    }

    override suspend fun reconnectTransport(transport: HiveTransport) {
        // The return covers a join that has started but not finished.
        if (!roomJoined && joinPending) return
        // ICE servers are fetched before the old transport is closed, so a failed fetch leaves
        // that transport open.
        val iceServers = controllerContainer.apiClient.getICEServers().iceServers
        transport.close()
        // A receive transport is rebuilt along with fresh consumers, and the grid is refreshed so
        // that peers in view are consumed again.
        if (transport.direction != TransportDirection.SendOnly) {
            roomController.resetConsumers(null)
            roomController.createRecvTransport(null, iceServers)
            pausedProducers = mutableSetOf()
            controllerContainer.participantController.refreshGridParticipants(true)
            return
        }
        // A send transport is rebuilt, and the producers are restarted with the current video
        // track.
        roomController.createSendTransport(null, iceServers)
        logger.info("HiveUtils: Transport connected now need to start creating producers")
        roomController.startProducers(controllerContainer.platformUtilsProvider.getMediaUtils().getVideoTrack(), null)
    }

    override suspend fun joinRoom(onRoomJoined: (() -> Unit)?, onRoomJoinFailed: (() -> Unit)?) {
        // A later call does not replace callbacks that are still pending.
        if (joinCallback == null) {
            joinCallback = onRoomJoined
        }
        if (joinFailureCallback == null) {
            joinFailureCallback = onRoomJoinFailed
        }
        val peerId = controllerContainer.metaController.getPeerId()
        val displayName = controllerContainer.selfController.getSelf().displayName
        val userId = controllerContainer.selfController.getSelf().userId
        try {
            controllerContainer.metaController.setRoomUuid("")
            val request = JoinRoomRequest(
                RoomPeer(peerId, userId, displayName),
                controllerContainer.metaController.getRoomName()
            )
            val response = socketService.requestResponse(
                SocketEvents.RoomEvent.JOIN_ROOM.id,
                JoinRoomRequest.ADAPTER.encode(request)
            )
            // A null reply becomes an exception, which the catch below turns into
            // RoomJoinState.Failed.
            if (response == null) {
                logger.error("HiveController::joinRoom::socket response is null")
                throw Exception("Failed to join room")
            }
            val peer = JoinRoomResponse.ADAPTER.decode(response).peer
            // A waitlisted self stops here without a media join. The stored callbacks stay until a
            // later join finishes.
            if (peer?.waitlisted == true) {
                logger.info("HiveController::joinRoom::self is waitlisted")
                controllerContainer.selfController.getSelf().setWaitListStatus(WaitListStatus.WAITING)
                controllerContainer.selfController.emitEvent { it.onWaitListStatusUpdate(WaitListStatus.WAITING) }
                return
            }
            val result = loadMeetingStartedTimestamp()
            // A missing start time is logged but does not stop the media join.
            if (result is TaskResult.Failure) {
                logger.error("HiveController::joinRoom::failed to load meeting started timestamp", result.error)
            }
            joinMediaRoom()
        } catch (e: Exception) {
            logger.error("HiveController::joinRoom", e)
            controllerContainer.roomStateNotifier.notify(RoomJoinState.Failed(e))
        }
    }

    override fun init() {
        // Internal event collection is started before the listeners are registered, and it keeps
        // running on scope.
        scope.launch {
            handleHiveInternalEvents()
        }
        registerRoomListener()
        registerSocketListeners()
    }

    override fun createProducers() {
        // Unlike completeJoinRoom, the camera here has no stage check. Each track is enabled
        // before it is shared.
        val mediaPermissions = controllerContainer.metaController.getMediaPermissions()
        scope.launch {
            if (controllerContainer.selfController.canPublishAudio() &&
                mediaPermissions.canProduceAudio() &&
                controllerContainer.selfController.getSelf().audioEnabled
            ) {
                logger.info("HiveController: shareMic")
                val audioTrack = controllerContainer.platformUtilsProvider.getMediaUtils().getAudioTrack()!!
                audioTrack.setEnabled(true)
                roomController.shareMic(audioTrack)
            }
            if (controllerContainer.selfController.canPublishVideo() &&
                controllerContainer.selfController.getSelf().videoEnabled &&
                mediaPermissions.canProduceVideo()
            ) {
                logger.info("HiveController: shareCam")
                val videoTrack = controllerContainer.platformUtilsProvider.getMediaUtils().getVideoTrack()!!
                videoTrack.setEnabled(true)
                roomController.shareCam(videoTrack)
            }
        }
    }

    override fun closeProducers() {
        super<ControllerListener>.closeProducers()
        // Runs after the inherited default, on scope.
        scope.launch {
            roomController.closeAll("transport closed")
        }
    }

    override fun onRoomLeft() {
        // leaveRoom emits this event to every registered listener, this controller included, so
        // later broadcasts are dropped.
        roomJoined = false
    }

    /** Leaves the media room: the room is told, and consumers and producers are closed. */
    override fun leaveRoom() {
        // The event goes out first, so roomJoined is already false while consumers and producers
        // are closing.
        controllerContainer.internalEventsEmitter.emitEvent { it.onRoomLeft() }
        // Blocks the caller until everything is closed and the leave has been sent or has failed.
        runBlocking {
            roomController.closeAll("left the room")
            // A socket that is already closed can't carry the leave; the room is left all the same.
            runCatching { socketService.send(SocketEvents.Event.LEAVE_ROOM.id, null) }
        }
    }

    /** A peer's producer tells whether its microphone or camera is on; a screen share tells neither. */
    private fun onPeerProducer(peerId: String, kind: ProducerKind, paused: Boolean, screenShare: Boolean) {
        if (screenShare) return
        val participants = controllerContainer.participantController
        scope.launch {
            // For example, paused audio gives onPeerAudioMuted, and a live camera gives
            // onPeerVideoUnmuted.
            when {
                kind == ProducerKind.AUDIO && paused -> participants.onPeerAudioMuted(PeerAudioStateModel(peerId))
                kind == ProducerKind.AUDIO -> participants.onPeerAudioUnmuted(PeerAudioStateModel(peerId))
                paused -> participants.onPeerVideoMuted(ConsumerClosedModel(peerId))
                else -> participants.onPeerVideoUnmuted(ConsumerUnmutedModel(peerId))
            }
        }
    }

    companion object {
        private fun getPeerStageStatus(roomStageState: RoomStageState, userId: String): WebSocketStageStatus {
            // The checks run in order of precedence. A userId found in both acceptedPeers and
            // requestedPeers gives ACCEPTED_TO_JOIN_STAGE.
            return when {
                roomStageState.onStagePeers.contains(userId) -> WebSocketStageStatus.ON_STAGE
                roomStageState.acceptedPeers.contains(userId) -> WebSocketStageStatus.ACCEPTED_TO_JOIN_STAGE
                roomStageState.requestedPeers.contains(userId) -> WebSocketStageStatus.REQUESTED_TO_JOIN_STAGE
                else -> WebSocketStageStatus.OFF_STAGE
            }
        }

        private fun toParticipantInfo(peer: PeerInfo, roomStageState: RoomStageState?): ParticipantInfo {
            val peerUserId = peer.userId
            // A peer without a userId is OFF_STAGE and gets an empty userId. The host, hidden,
            // pinned and preset fields get fixed defaults.
            val stageStatus = if (roomStageState != null && peerUserId != null) {
                getPeerStageStatus(roomStageState, peerUserId)
            } else {
                WebSocketStageStatus.OFF_STAGE
            }
            return ParticipantInfo(
                id = peer.peerId,
                userId = peer.userId ?: "",
                name = peer.displayName,
                isHost = false,
                flags = ParticipantFlags(hidden = false),
                isPinned = false,
                presetInfo = PresetInfo("", ""),
                stageStatus = stageStatus
            )
        }
    }



    // The media layer is expected to be the hive implementation here.
    private val hive: IHive by lazy { controllerContainer.mediaUtils as IHive }

    private val localPeerId: String? get() = peerIdOrNull

    /**
     * Returns a function that passes the event's name and payload to any MeetingListener it is
     * applied to.
     */
    private fun emitEventCallback(event: EventData, payload: HashMap<String, Any>): (MeetingListener) -> Unit = { listener ->
        listener.onEvent(event.name, payload)
    }

    /**
     * Returns a function that hands the join model to each ControllerListener it is applied to.
     */
    private fun attachListenerCallback(joinRoomModel: JoinRoomModel): (ControllerListener) -> Unit = { listener ->
        listener.onJoinRoom(joinRoomModel)
    }

    /**
     * Has only the interface's default members.
     */
    private val emptyControllerListener = object : ControllerListener {}

    /**
     * The callback runs on this controller's thread, not on the main dispatcher used for the join
     * callbacks.
     */
    private fun launchCallback(callback: () -> Unit) {
        scope.launch {
            callback()
        }
    }

    /**
     * Collects the given flow on scope through TransportEventCollector and returns at once.
     */
    private fun handleHiveInternalEvents(events: Flow<ConsumerEvent>) {
        scope.launch {
            events.collect(TransportEventCollector())
        }
    }

    private fun onPeerJoinedBroadcast(payload: ByteArray?) {
        scope.launch {
            logger.log("HiveDebug: Peer Joined Broadcast")
            // roomJoined is checked when the coroutine runs, not when the broadcast arrives.
            if (!roomJoined) {
                return@launch
            }
            try {
                val peer = PeerJoinBroadcast.ADAPTER.decode(payload!!).participant ?: return@launch
                logger.log("HiveController: Got peer joined with Id: ${peer.peerId}")
                // Self's own join is ignored.
                if (localPeerId == peer.peerId) {
                    return@launch
                }
                // A new peer starts with audio off until a producer broadcast says otherwise.
                val participant = PeerUserEvent(
                    id = peer.peerId,
                    name = peer.displayName,
                    userId = peer.userId,
                    audioEnabled = false,
                )
                // The peer is added before the grid is refreshed, so the refresh can include it.
                controllerContainer.participantController.addPeer(participant)
                controllerContainer.participantController.refreshGridParticipantsHive()
            } catch (e: Exception) {
                logger.log("HiveController: Error in peer joined broadcast")
            }
        }
    }

    private fun onPeerLeaveBroadcast(peerId: String) {
        scope.launch {
            hive.onPeerLeft(peerId)
        }
    }

    private fun onPeerProducerCloseBroadcast(producerId: String?) {
        scope.launch {
            // A null producer id does nothing.
            if (producerId == null) {
                return@launch
            }
            hive.closeConsumer(producerId, null)
        }
    }

    private fun disableSelfAudio() {
        scope.launch {
            controllerContainer.selfController.disableAudio()
        }
    }

    private fun disableSelfVideo() {
        scope.launch {
            controllerContainer.selfController.disableVideo()
        }
    }

    private fun toggleConsumer(toggle: ProducerToggle, consumer: HiveConsumer) {
        // paused false resumes the consumer and then tells the hive, while paused true pauses it
        // and tells the hive.
        scope.launch {
            if (!toggle.paused) {
                consumer.resume()
                hive.onConsumerResumed(consumer.consumerId)
            } else {
                consumer.pause()
                hive.onConsumerPaused(consumer.consumerId)
            }
        }
    }

    private object WaitingStateLambda {
        /**
         * The invoke operator lets this object be called like a function on a MeetingListener.
         */
        operator fun invoke(it: MeetingListener) {
            it.setMeetingState(MeetingState.WAITING)
        }
    }

    private inner class TransportEventCollector: FlowCollector<ConsumerEvent> {
        override suspend fun emit(value: ConsumerEvent) {
            // Only reconnect_transport events are acted on, and any other name is ignored.
            when(value.name) {
                "reconnect_transport" -> {
                    val transport = value.data as HiveTransport
                    // A failed reconnect is logged, so collection of later events goes on.
                    try {
                        reconnectTransport(transport)
                        logger.log("HiveController: Transport reconnected ${transport.id}")
                    } catch (e: Exception) {
                        logger.log("HiveController: Error on reconnecting transports: $e")
                    }
                }
            }
        }
    }
}
