/*
 * Keeps the meeting's participant lists (joined, active on the current grid page, pending, and
 * chat members) and turns incoming socket events into list changes and listener callbacks. In
 * non-chat meetings, handlers registered on socketController and the roomSocketHandler event flow
 * update join, leave, pin, active speaker, mute and stage state. In chat meetings, only JOIN_ROOM
 * is handled, and it reloads the chat member list. Without hive, the peers on a page come from
 * server GET_PAGE replies or selected-peer events and are merged by updateParticipantPage. With
 * hive, page 0 is rebuilt from peerGrid priorities by refreshGridParticipantsHive and
 * updateActiveParticipantsHiveNode, which also activate and deactivate peers on the
 * HiveController. selfParticipant and waitlistController must be assigned before any event is
 * handled, because handlers and dispatch read them.
 */
package app.hive2

import base.BaseController
import base.ControllerListener
import entities.BaseParticipant
import events.InboundEvent as InboundMeetingEvent
import app.room.host.HostController
import io.dyte.core.VideoView
import kotlin.math.ceil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import listeners.DyteParticipantListener
import listeners.DyteParticipantUpdateListener
import observability.Logger
import app.files.VideoUtils
import app.settings.ParticipantInfo
import participant.JoinedParticipantsEvent
import app.participant.Participant
import app.participant.ParticipantSnapshot
import app.participant.fromPeerUser
import app.participant.PeerIdTracker
import settings.MeetingType
import app.participant.ParticipantItem
import app.participant.SelfParticipant
import payloads.ActiveSpeakerModel
import payloads.ConsumerClosedModel
import payloads.ConsumerUnmutedModel
import payloads.GetPageResponse
import payloads.ParticipantInfoStatus
import payloads.PeerLeftEvent
import payloads.PeerMuteModel
import payloads.PeerPinnedModel
import payloads.PeerUserEvent
import payloads.SelectedPeersEvent
import proto.ChatChannelParticipant
import proto.ChatChannelResponse
import proto.PeerInfoResponse
import room.RoomEvent
import room.RoomSocketHandler
import app.join.JoinRoomModel as RoomJoinedEvent
import roomevents.RoomStateEvent
import meeting.signaling.RoomMethod as OutboundMeetingEventType
import meeting.signaling.WebSocketEvent
import socket.RoomNodeSocketService
import socket.SocketEventHandler
import socketservice.SocketService
import socketservice.SocketServiceEventListener
import socketservice.SocketEvent.RoomEvent as RoomMethod
import utils.CollectionsActive
import utils.CollectionsJoined
import helpers.MeetingTypeRules
import app.waitlist.WaitlistController
import webrtc.LocalVideoTrack
import app.models.RoomJoinedPayload
import app.proto.PeerJoinBroadcast
import app.state.ConsumerEvent

/**
 * Keeps track of the meeting's participants and dispatches participant events to listeners.
 */
class ParticipantController(
    private val dataSource: RoomState?,
    private val hiveEnabled: Boolean,
    private val participantInfo: ParticipantInfo,
    private val videoUtils: VideoUtils?,

    private val socketController: RoomNodeSocketService,

    private val hostController: HostController,

    private val controller: RoomConnector?,

    private val scope: CoroutineScope,
    private val flutterNotifier: MediaEventRegistry,
    private val meetingType: MeetingType,

    private val socketService: SocketService?,

    private val roomSocketHandler: RoomSocketHandler

) : BaseController<DyteParticipantListener>(), ParticipantsController, ControllerListener {
    /**
     * Read by nearly every handler and by dispatch, so touching any of them before this is
     * assigned throws UninitializedPropertyAccessException.
     */
    lateinit var selfParticipant: SelfParticipant
    /**
     * Only used to build the JoinedParticipantsEvent sent with each onSelfUpdated callback.
     */
    lateinit var waitlistController: WaitlistController
    /**
     * Set by onPinPeer before any lookup, so it can name a peer that is not in joinedParticipants
     * yet. getPinnedParticipant then returns null.
     */
    private var pinnedPeerId: String? = null
    /**
     * Stays null when no one is speaking and also when the speaker's id is not among the joined
     * participants.
     */
    private var activeSpeaker: Participant? = null

    /**
     * Only the non-hive branch of setPage writes this. onSelectedPeersChanged drops every
     * selection while it is non-zero, independently of pageInfo.currentPageNumber.
     */
    private var currentPage: Int = 0
    /**
     * Rebuilt by updatePageState after joins, leaves and page changes. Only the setter in this
     * class can replace it.
     */
    override var pageInfo = GridInfo(0, 0, false, false)
        private set
    /**
     * Everyone present, with self added once by onRoomJoined. Lookups by id scan this list
     * linearly.
     */
    val joinedParticipants = CollectionsJoined<Participant>()
    /**
     * The participants shown on the current page, in display order. The hive path appends self
     * last.
     */
    val activeParticipants = CollectionsActive<Participant>()
    /**
     * Entries are only removed here, in onPeerLeftInternal, and only when the leaving id is not a
     * joined participant.
     */
    private val pendingParticipants = CollectionsActive<Participant>()
    /**
     * Replaced as a whole by refreshAllParticipants after a successful decode; otherwise left
     * untouched.
     */
    private val chatParticipants = mutableListOf<ParticipantItem>()
    /**
     * The ids most recently handed to the hive layer. updateActiveParticipantsHiveNode diffs the
     * new ids against this set to decide which peers to activate and deactivate.
     */
    override var selectedPeers: Set<String> = mutableSetOf()
    /**
     * Holds peer priorities and the pinned id. Both refreshGridParticipantsHive and the hive
     * branch of setPage read their peer order from it.
     */
    private val peerGrid = PeerIdTracker()
    /**
     * Per-participant listener lists keyed by participant id. Add and remove replace a list
     * instead of mutating it, so a dispatch already iterating keeps its own copy.
     */
    private val peerListeners = hashMapOf<String, ArrayList<DyteParticipantUpdateListener>>()
    /**
     * Every per-participant callback is launched here in its own coroutine, so a slow or throwing
     * listener does not hold up the others.
     */
    private val coroutineScope = MainScope()
    /**
     * Stage statuses seen in JoinedEvents for other peers. createHiveParticipant consumes each
     * entry once and removes it.
     */
    private val peerStageStatuses: MutableMap<String, ParticipantInfoStatus> = mutableMapOf()

    /**
     * Exactly one event source is wired per controller: the chat JOIN_ROOM listener for CHAT
     * meetings, the meeting-room socket handlers for every other type.
     */
    init {
        if (meetingType == MeetingType.CHAT) {
            subscribeToChatEvents()
        } else {
            subscribeToMeetingRoomEvents()
        }
    }

    companion object {
        private fun fromPeerInfo(participant: ChatChannelParticipant): ParticipantItem =
            ParticipantItem(participant.id, participant.userId, participant.displayName, participant.picture)

        /**
         * ON_STAGE, REQUESTED_TO_JOIN_STAGE and ACCEPTED_TO_JOIN_STAGE map one to one. Every other
         * StageStatus becomes OFF_STAGE.
         */
        private fun fromStageStatus(stageStatus: StageStatus): ParticipantInfoStatus =
            when (stageStatus) {
                StageStatus.ON_STAGE -> ParticipantInfoStatus.ON_STAGE
                StageStatus.REQUESTED_TO_JOIN_STAGE -> ParticipantInfoStatus.REQUESTED_TO_JOIN_STAGE
                StageStatus.ACCEPTED_TO_JOIN_STAGE -> ParticipantInfoStatus.ACCEPTED_TO_JOIN_STAGE
                else -> ParticipantInfoStatus.OFF_STAGE
            }
    }

    // Participants of this list whose id is not present in the other list
    private fun List<Participant>.listDifference(

        list: List<Participant>
    ) = this.filterTo(java.util.ArrayList()) { d1 -> list.none { it.id == d1.id } }

    /**
     * Ids with no joined participant are skipped, so the result can be shorter than peerIds. Order
     * follows peerIds.
     */
    private fun getParticipantsByIds(
        peerIds: List<String>
    ): List<Participant> = mutableListOf<Participant>().also { participantsList ->
        peerIds.forEach { participantId ->
            joinedParticipants.find { it.id == participantId }?.let { participant ->
                if (!hiveEnabled || meetingType != MeetingType.WEBINAR) {
                    // This mutates the shared participant object, not a copy. Outside hive
                    // webinars, any peer placed on a page is thereby marked on stage.
                    participant.stageStatus = StageStatus.ON_STAGE
                }
                participantsList += participant
            }
        }
    }

    /**
     * Returns null when the socket handler has no info for the peer or the info carries no status.
     * createHiveParticipant then falls back to OFF_STAGE.
     */
    private suspend fun getPeerWebSocketStageStatus(
        peerId: String,
    ): ParticipantInfoStatus? = roomSocketHandler.getPeerInfo(peerId)?.status?.let { rawStageStatus ->
        fromStageStatus(rawStageStatus)
    }

    /**
     * The listener list is read when the outer coroutine on scope runs, not at call time. A
     * listener removed in between is therefore not called.
     */
    private fun dispatchParticipantUpdate(
        id: String,
        block: DyteParticipantUpdateListener.() -> Unit,
    ) {
        scope.launch {
            peerListeners[id]?.forEach { listener ->
                coroutineScope.launch { listener.block() }
            }
        }
    }

    /**
     * Merges the peers a page should show into activeParticipants. A page change replaces the list
     * outright. On the same page, departed entries are swapped in place for newcomers, so
     * surviving tiles keep their positions.
     */
    private fun updateParticipantPage(peerIds: List<String>, page: Int, oldPage: Int) {
        val participants = getParticipantsByIds(peerIds).toMutableList<Participant>()
        var shouldNotify = true
        var selfAdded = false
        // Page 0 always shows self, once, except in a webinar where self is off stage.
        if (page == 0 && participants.none { it.id == selfParticipant.id } && (meetingType != MeetingType.WEBINAR || selfParticipant.stageStatus == StageStatus.ON_STAGE)) {
            participants.add(selfParticipant)
            selfAdded = true
        }
        // Removing self before the diff keeps self out of differenceActive on later pages, so its
        // slot is not reused.
        if (page > 0) {
            activeParticipants.removeAll { it.id == selfParticipant.id }
        }
        // A page switch skips the per-peer diff, and with it the hive activate/deactivate calls
        // made in the same-page branch.
        if (oldPage != page) {
            activeParticipants.clear()
            activeParticipants.addAll(participants.toList())
        } else {
            // Example: active [A, B, C] and participants [A, D]. differenceD is [D] and
            // differenceActive is [B, C]. B's slot takes D and C's slot is dropped, giving [A, D].
            val differenceD = participants.listDifference(activeParticipants.toList())
            val differenceActive = activeParticipants.toList().listDifference(participants)
            // With no difference in either direction, listeners are only told when self was just
            // added to page 0.
            if (differenceD.isEmpty() && differenceActive.isEmpty()) {
                shouldNotify = selfAdded
            }
            differenceActive.forEach { diff ->
                var removed = 0
                // For removal we have to always use first return index
                for (index in 0 until activeParticipants.size) {
                    if (activeParticipants.get(index).id == diff.id) {
                        removed = index
                        break
                    }
                }
                // The newcomer is inserted at the index the departed peer occupied, before the
                // next departed peer is looked up.
                activeParticipants.removeAt(removed)
                differenceD.firstOrNull()?.let { diffD ->
                    activeParticipants.add(removed, diffD)
                    differenceD.remove(diffD)
                }
            }
            // leftovers
            differenceD.forEach { participant ->
                activeParticipants.add(participant)
            }
            // selectedPeers is updated at once; the activate and deactivate calls run later on
            // scope, one departed and one newcomer list at a time.
            if (controller is HiveController) {
                selectedPeers = activeParticipants.toList().map { it.id }.toSet()
                scope.launch {
                    differenceActive.forEach { controller.deactivatePeer(it.id) }
                    differenceD.forEach { controller.activatePeer(it.id) }
                }
            }
        }
        // Runs for both branches, so pageInfo records the new page even when listeners are not
        // notified.
        updatePageState(page)
        if (shouldNotify) {
            dispatch { it.onUpdate() }
        }
    }

    /**
     * Reloads chat members from the socket service. A missing service, a failed request, a null
     * reply or an undecodable reply each log and return, leaving chatParticipants as it was.
     */
    private suspend fun refreshAllParticipants() {
        val socketService = socketService ?: run {
            Logger.log("ParticipantController::refreshAllParticipants::socketService not provided")
            return
        }
        val data = try {
            socketService.requestResponse(RoomMethod.GET_ALL_ADDED_PARTICIPANTS.id, null)
        } catch (ex: Exception) {
            Logger.error("""
                    ParticipantController::refreshAllParticipants::socket request failed ${ex.message}
                """.trimIndent())
            return
        }
        if (data == null) {
            Logger.warn("ParticipantController::refreshAllParticipants::socket response is null")
            return
        }
        val response = try {
            ChatChannelResponse.ADAPTER.decode(data)
        } catch (ex: Exception) {
            Logger.warn("ParticipantController::refreshAllParticipants::failed to decode getAllChatChannelResponse")
            return
        }
        // The list is only cleared after decoding succeeds, so a bad reply never empties it.
        chatParticipants.clear()
        response.participants.forEach { chatItem ->
            chatParticipants += fromPeerInfo(chatItem)
        }
        dispatch { it.onChatUpdated() }
    }

    /**
     * An id that is not joined still clears activeSpeaker, but nothing is dispatched in that case.
     */
    private fun setActiveSpeaker(peerId: String) {
        val participant = joinedParticipants.find { it.id == peerId }
        activeSpeaker = participant
        if (participant != null) {
            dispatch { it.onActiveSpeakerChanged(participant) }
        }
    }

    /**
     * Unlike setActiveSpeaker, this always dispatches, even when there was no speaker before.
     */
    private fun clearActiveSpeaker() {
        activeSpeaker = null
        dispatch { it.onNoActiveSpeaker() }
    }

    /**
     * Each handler casts the payload to the type its event carries. A mismatched payload throws
     * ClassCastException inside the handler.
     */
    private fun subscribeToMeetingRoomEvents() {
        socketController.addListener(WebSocketEvent.WEB_SOCKET_PEER_JOINED, object : SocketEventHandler {
            override suspend fun handle(event: InboundMeetingEvent) {
                addPeer(event.payload as PeerUserEvent)
            }
        })

        socketController.addListener(WebSocketEvent.WEB_SOCKET_PEER_LEFT, object : SocketEventHandler {
            override suspend fun handle(event: InboundMeetingEvent) {
                onPeerLeftInternal(event.payload as PeerLeftEvent)
            }
        })

        socketController.addListener(WebSocketEvent.WEB_SOCKET_SELECTED_PEERS, object : SocketEventHandler {
            override suspend fun handle(event: InboundMeetingEvent) {
                onSelectedPeersChanged(event.payload as SelectedPeersEvent)
            }
        })

        socketController.addListener(WebSocketEvent.WEB_SOCKET_PEER_PINNED, object : SocketEventHandler {
            override suspend fun handle(event: InboundMeetingEvent) {
                onPinPeer((event.payload as PeerPinnedModel).peerId)
            }
        })

        socketController.addListener(WebSocketEvent.WEB_SOCKET_ACTIVE_SPEAKER, object : SocketEventHandler {
            override suspend fun handle(event: InboundMeetingEvent) {
                setActiveSpeaker((event.payload as ActiveSpeakerModel).peerId)
            }
        })

        socketController.addListener(WebSocketEvent.WEB_SOCKET_NO_ACTIVE_SPEAKER, object : SocketEventHandler {
            override suspend fun handle(event: InboundMeetingEvent) {
                clearActiveSpeaker()
            }
        })

        socketController.addListener(WebSocketEvent.WEB_SOCKET_PEER_MUTED, object : SocketEventHandler {
            override suspend fun handle(event: InboundMeetingEvent) {
                onPeerAudioMuted(event.payload as PeerMuteModel)
            }
        })

        socketController.addListener(WebSocketEvent.WEB_SOCKET_PEER_UNMUTED, object : SocketEventHandler {
            override suspend fun handle(event: InboundMeetingEvent) {
                onPeerAudioUnmuted(event.payload as PeerMuteModel)
            }
        })

        // Pausing and closing a consumer are handled alike: both go to onPeerVideoMuted.
        socketController.addListener(WebSocketEvent.WEB_SOCKET_PAUSE_CONSUMER, object : SocketEventHandler {
            override suspend fun handle(event: InboundMeetingEvent) {
                onPeerVideoMuted(event.payload as ConsumerClosedModel)
            }
        })
        socketController.addListener(WebSocketEvent.WEB_SOCKET_RESUME_CONSUMER, object : SocketEventHandler {
            override suspend fun handle(event: InboundMeetingEvent) {
                onPeerVideoUnmuted(event.payload as ConsumerUnmutedModel)
            }
        })
        // Shares the pause handler, so a closed consumer also disables the owner's video.
        socketController.addListener(WebSocketEvent.WEB_SOCKET_CLOSE_CONSUMER, object : SocketEventHandler {
            override suspend fun handle(event: InboundMeetingEvent) {
                onPeerVideoMuted(event.payload as ConsumerClosedModel)
            }
        })
        // Only self's stageStatus changes here. No listener is notified and the grid is not
        // recomputed.
        socketController.addListener(WebSocketEvent.WEB_SOCKET_REMOVED_FROM_STAGE, object : SocketEventHandler {
            override suspend fun handle(event: InboundMeetingEvent) {
                // Once self-removed from stage
                selfParticipant.stageStatus = StageStatus.OFF_STAGE
            }
        })
        // Sets self on stage without dispatching. updateParticipantPage and
        // updateActiveParticipantsHiveNode read this status the next time they run.
        socketController.addListener(WebSocketEvent.WEB_SOCKET_STARTED_PRESENTING, object : SocketEventHandler {
            override suspend fun handle(event: InboundMeetingEvent) {
                // Once self started presenting
                selfParticipant.stageStatus =
                    StageStatus.ON_STAGE
            }
        })

        // Remembers the stage status of other peers joining the room
        roomSocketHandler.events.onEach { event ->
            if (event is RoomEvent.JoinedEvent) {
                // Self and peers without a status are skipped, so the cache only holds statuses of
                // other peers.
                val peer = event.value
                val status = peer.status
                if (peer.id == selfParticipant.id || status == null) {
                    return@onEach
                }
                // A later JoinedEvent for the same peer overwrites an entry that has not been
                // consumed yet.
                peerStageStatuses[peer.id] = fromStageStatus(
                    status
                )
            }
        }.launchIn(scope)
    }

    /**
     * With no socketService, nothing is registered, and the chat list only changes through
     * handleSocketServiceRoomJoined.
     */
    private fun subscribeToChatEvents() {
        socketService?.addListener(RoomMethod.JOIN_ROOM.id, object : SocketServiceEventListener {
            override fun onMessage(event: Int, id: String, payload: ByteArray?) {
                // onMessage is not suspending, so the suspending handler runs in a coroutine on
                // scope.
                scope.launch {
                    onJoinRoomEvent(event, payload)
                }
            }
        })
    }

    /**
     * Ignores other event ids and null data. A payload that fails to decode as PeerInfoResponse is
     * logged and dropped.
     */
    private suspend fun onJoinRoomEvent(event: Int, data: ByteArray?) {
        if (event != RoomMethod.JOIN_ROOM.id) {
            return
        }
        data ?: return
        val peerUser = try {
            PeerInfoResponse.ADAPTER.decode(data)
        } catch (ex: Exception) {
            Logger.log(
                """
                        ParticipantController::handle JOIN_ROOM event::failed to decode PeerInfoResponse
                    """.trimIndent()
            )
            return
        }
        // The peer's id is compared with self's userId. Any other joining peer triggers a full
        // reload of the chat list.
        peerUser.peer?.let { peer ->
            if (peer.id == selfParticipant.userId) {
                // No refresh needed
                return
            }
            refreshAllParticipants()
        } ?: Logger.log("""
                    ParticipantController::handle JOIN_ROOM event::received peer is null
                """.trimIndent())
    }

    /**
     * Handles server peer selections only while on page 0. The non-hive path places the selected
     * ids on the page directly; the hive path turns them into peerGrid priorities.
     */
    fun onSelectedPeersChanged(webSocketSelectedPeersModel: SelectedPeersEvent) {
        if (currentPage != 0) {
            return
        }
        val peers = mutableListOf<String>()
        val others = mutableListOf<String>()
        // Copies are taken so that adding self below does not alter the event's own list.
        peers.addAll(webSocketSelectedPeersModel.peers)
        others.addAll(webSocketSelectedPeersModel.others ?: mutableListOf())

        if (!hiveEnabled) {
            // Self joins the page-0 list once: a selection that holds self keeps it, and self is
            // added when the selection fills a page or self is on stage.
            if (!webSocketSelectedPeersModel.peers.contains(selfParticipant.id) && (webSocketSelectedPeersModel.peers.size >= participantInfo.presetInfo.grid.pageSize || selfParticipant.stageStatus == StageStatus.ON_STAGE)) {
                peers.add(selfParticipant.id)
            }
            updateParticipantPage(peers, 0, pageInfo.currentPageNumber)
        } else {
            // Selected peers get rising positive priorities and the others falling negative ones.
            // For example, peers [A, B] and others [C] become A:1, B:2, C:-1.
            val peersWithPriority = mutableListOf<PeerWithPriority>()
            peers.forEachIndexed { index, it -> peersWithPriority.add(PeerWithPriority(it, index + 1))
            }
            others.forEachIndexed { index, it -> peersWithPriority.add(PeerWithPriority(it, -(index + 1)))
            }
            // An event with no peers and no others leaves the grid priorities unchanged.
            if (peersWithPriority.size > 0) {
                updateActiveParticipantsWithPriorities(peersWithPriority)
            }
        }
    }

    /**
     * Returns null when nothing is pinned or the pinned id is not among the joined participants.
     */
    fun getPinnedParticipant() = joinedParticipants.find {
        it.id == pinnedPeerId
    }

    /**
     * Creates the ScreenShareView for a particular participant and returns it.
     *
     * @param dyteMeetingParticipant Participant for whom this method should create the view.
     * @return VideoView Returns the view that you need to integrate into your layout, to show the screenShareView.
     * @throws IllegalStateException if the meeting is a CHAT meeting
     * or if screenShareView could not be created for participant.
     */
    override fun getScreenShareView(dyteMeetingParticipant: Participant): VideoView {
        if (!MeetingTypeRules.isScreenShareSupported(meetingType)) {
            Logger.error("""
                ParticipantController::getScreenShareView::cannot create screenShareView in a CHAT meeting
            """.trimIndent())
            throw IllegalStateException("ScreenShareView not available in CHAT meeting")
        } else {
            // A null videoUtils, or a null view from it, ends in an IllegalStateException after
            // logging.
            return videoUtils?.createScreenShareView(dyteMeetingParticipant) ?: run {
                Logger.error("""
                ParticipantController::getScreenShareView::videoUtils is null
            """.trimIndent())
                throw IllegalStateException("Failed to get screenShareView")
            }
        }
    }

    /**
     * Returns null when videoUtils is absent, instead of throwing like getScreenShareView.
     */
    override fun getVideoView(dyteMeetingParticipant: Participant): VideoView? =
        videoUtils?.createVideoView(dyteMeetingParticipant)

    /**
     * Only participants that carry a dataSource are included in the snapshot.
     */
    fun getParticipantList(): List<ParticipantSnapshot> =
        joinedParticipants.filter { it.dataSource != null }.map {
            ParticipantSnapshot.from(it)
        }

    /**
     * Self is added first, at most once, so a repeated join event does not duplicate it.
     */
    override fun onRoomJoined(webSocketJoinRoomModel: RoomJoinedEvent) {
        if (joinedParticipants.find { it.id == selfParticipant.id } == null) {
            joinedParticipants.add(selfParticipant)
        }
        webSocketJoinRoomModel.peers.forEach {
            // false skips createHiveParticipant, so these peers are built without a stage-status
            // lookup.
            addPeer(it, false)
        }
        // An empty pinned id counts as no pin. onPinned is dispatched only when the pinned peer is
        // already joined.
        webSocketJoinRoomModel.pinnedPeerId?.let { pinnedId ->
            if (pinnedId.isNotEmpty()) {
                this@ParticipantController.pinnedPeerId = pinnedId
                joinedParticipants.find { it.id == pinnedPeerId }?.let { participant ->
                    dispatch { it.onPinned(participant) }
                }
            }
        }
    }

    /**
     * Peers are added without the hive lookup. addPeer skips the onJoined dispatch for ids that
     * are already joined.
     */
    override fun onRoomStateUpdated(webSocketRoomStateModel: RoomStateEvent) {
        webSocketRoomStateModel.state.peers.forEach {
            addPeer(it, false)
        }
    }

    /**
     * Only chat meetings reload here. The reload runs in scope's context, and the call suspends
     * until it completes.
     */
    override suspend fun handleSocketServiceRoomJoined() {
        if (meetingType != MeetingType.CHAT) {
            return
        }
        withContext(scope.coroutineContext) {
            refreshAllParticipants()
        }
    }

    /**
     * Reaches only the listeners registered for this participant's id, not the controller-wide
     * listeners.
     */
    fun notifyParticipantUpdated(participant: BaseParticipant) {
        dispatchParticipantUpdate(participant.id) {
            onUpdated(participant)
        }
    }

    /**
     * The participant's video flag changes before its listeners hear about it, so they read the
     * new state.
     */
    override fun onParticipantVideoDisabled(participant: Participant) {
        participant.setVideoEnabled(false)
        notifyParticipantChanged(participant)
    }

    /**
     * Enables video and sets the track before notifying, so listeners see both changes at once.
     */
    override fun onParticipantVideoEnabled(participant: Participant, videoTrack: LocalVideoTrack) {
        participant.apply {
            setVideoEnabled(true)
            setVideoTrack(videoTrack)
        }
        notifyParticipantChanged(participant)
    }

    /**
     * Only the per-participant listeners are told. An unknown peer id is logged and otherwise
     * ignored.
     */
    fun onPeerAudioMuted(webSocketPeerMuteModel: PeerMuteModel) {
        joinedParticipants.find { it.id == webSocketPeerMuteModel.peerId }?.let { participant ->
            participant.setAudioEnabled(false)
            notifyParticipantUpdated(participant)
        } ?: run {
            Logger.warn("""
                ParticipantController::onPeerAudioMuted::joinedParticipant with peerId ${webSocketPeerMuteModel.peerId} not found
            """.trimIndent())
        }
    }

    /**
     * Mirror of onPeerAudioMuted: sets audio on for a joined peer and warns on an unknown id.
     */
    fun onPeerAudioUnmuted(webSocketPeerMuteModel: PeerMuteModel) {
        joinedParticipants.find { it.id == webSocketPeerMuteModel.peerId }?.let { participant ->
            participant.setAudioEnabled(true)
            notifyParticipantUpdated(participant)
        } ?: run {
            Logger.warn("""
                ParticipantController::onPeerAudioUnmuted::joinedParticipant with peerId ${webSocketPeerMuteModel.peerId} not found
            """.trimIndent())
        }
    }

    /**
     * With hive enabled and shouldUseHiveNode true, the participant is built with a stage status
     * looked up by createHiveParticipant. Otherwise it is built straight from the event.
     */
    fun addPeer(meetingPeerUser: PeerUserEvent, shouldUseHiveNode: Boolean = true) {
        val participant = if (hiveEnabled && shouldUseHiveNode) {
            createHiveParticipant(meetingPeerUser)
        } else {
            PeerUserEvent.fromPeerUser(meetingPeerUser, selfParticipant, this, hostController)
        }

        // A peer already listed (heard again from the other socket) is not told as joined again.
        val isNew = joinedParticipants.find { it.id == participant.id } == null
        if (isNew) {
            joinedParticipants.add(participant)
        }
        // Page counts are recomputed even for a duplicate join, since the call is cheap and
        // idempotent.
        updatePageState()
        if (isNew) dispatch { it.onJoined(participant) }
        // Non-hive only: a joiner goes straight onto the grid while the joined count is under one
        // page and it is neither on stage nor already active.
        if (joinedParticipants.size < participantInfo.presetInfo.grid.pageSize
            && !participant.flags.isOnStage()
            && activeParticipants.find { it.id == participant.id } == null
            && !hiveEnabled
        ) {
            activeParticipants.add(participant)
            dispatch { it.onActive(this@ParticipantController) }
        }
    }

    /**
     * Removes a leaving peer from every list, clears its pin, and may step back a page. A peer
     * that was active on page 0 in a hive meeting also triggers a grid refresh.
     */
    fun onPeerLeftInternal(webSocketPeerLeftModel: PeerLeftEvent) {
        val peer = joinedParticipants.find { it.id == webSocketPeerLeftModel.peerId }

        // Pending entries are only checked when the id is not joined. A removed pending entry
        // skips all the joined-peer cleanup below.
        val removedPending = peer == null && pendingParticipants.removeAll { it.id == webSocketPeerLeftModel.peerId }

        // Taken before the peer is removed from activeParticipants, since the hive refresh at the
        // end depends on it.
        val wasActiveOnFirstPage = activeParticipants.toList().any { it.id == peer?.id } && currentPageNumber == 0

        if (!removedPending) {
            peer?.let { leftPeer ->
                leftPeer.dataSource?.also {
                    // Listeners get onDataSource before the peer is removed, so they can still
                    // find it among the joined participants.
                    dispatch { listener -> listener.onDataSource(leftPeer) }
                }
                // The pinned participant is looked up before removal so onUnpinned can carry it.
                if (pinnedPeerId != null && leftPeer.id == pinnedPeerId) {
                    val pinnedParticipant = joinedParticipants.find { pinned -> pinned.id == pinnedPeerId }
                    pinnedPeerId = null
                    pinnedParticipant?.let { unpinned ->
                        dispatch { it.onUnpinned(unpinned) }
                    }
                }
                joinedParticipants.remove(leftPeer)
                videoUtils?.removeParticipant(leftPeer)
                // Only a peer that was actually shown changes the grid. An emptied page moves one
                // page back, or reloads page 0.
                if (activeParticipants.removeAll { it.id == leftPeer.id }) {
                    if (activeParticipants.isEmpty()) {
                        // setPage is suspending and may send a socket request, so it runs on scope
                        // instead of inside this handler.
                        scope.launch {
                            // Move to the previous page once the current one is empty
                            if (currentPageNumber > 0) {
                                setPage(currentPageNumber - 1)
                            } else {
                                setPage(0)
                            }
                        }
                    } else {
                        dispatch { it.onActive(this@ParticipantController) }
                    }
                }
                updatePageState()
                dispatch { it.onPeerLeft(leftPeer) }
            }
        }

        // Re-fills page 0 from peerGrid without overriding the current selection.
        if (hiveEnabled && wasActiveOnFirstPage) {
            scope.launch {
                refreshGridParticipantsHive(false)
            }
        }
    }

    /**
     * onJoined is dispatched again so controller listeners pick up the screen-share, and the full
     * list is then sent to flutterNotifier.
     */
    override fun onPeerScreenShareStarted(participant: Participant) {
        dispatch { it.onJoined(participant) }
        dispatchParticipantUpdate(participant.id) { onScreenShareStarted() }
        flutterNotifier.emit(MeetingEvent.ScreenSharesUpdated(getParticipantList()))
    }

    /**
     * An id that is not joined is logged and nothing else happens, so the screen-share view is not
     * removed either.
     */
    override fun onPeerScreenShareEnded(participant: Participant) {
        val screenSharingParticipant = joinedParticipants.find {
            it.id == participant.id
        } ?: run {
            Logger.warn("""
                ParticipantController::onPeerScreenSharedEnded::screenSharingParticipant with peerId ${participant.id} not found
            """.trimIndent())
            return
        }
        // Listeners are notified before the view is removed, so a listener can still detach it.
        dispatch { it.onScreenShareEnded(participant) }
        dispatchParticipantUpdate(screenSharingParticipant.id) { onScreenShareEnded() }
        flutterNotifier.emit(MeetingEvent.ScreenSharesUpdated(getParticipantList()))
        // Finally destroy screenshare view too
        videoUtils?.removeScreenShare(screenSharingParticipant)
    }

    /**
     * Events are dropped until self has joined. After each event, every listener also receives
     * onSelfUpdated, so one dispatch makes two calls per listener.
     */
    override fun dispatch(event: (DyteParticipantListener) -> Unit) {
        if (!selfParticipant.roomJoined) return
        super.dispatch(event)
        super.dispatch {
            it.onSelfUpdated(JoinedParticipantsEvent(this, hostController, waitlistController))
        }
    }

    /**
     * In hive meetings the id is a peer id. Otherwise it is a consumer id resolved through
     * dataSource, and audio consumers are ignored.
     */
    fun onPeerVideoMuted(webSocketConsumerClosedModel: ConsumerClosedModel) {
        val id = webSocketConsumerClosedModel.id
        if (hiveEnabled) {
            joinedParticipants.find { it.id == id }?.also {
                it.setVideoEnabled(false)
                notifyParticipantChanged(it)
            } ?: run {
                Logger.warn("""
                        ParticipantController::onPeerVideoMuted::joinedParticipant with peerId $id not found
                    """.trimIndent())
            }
            return
        }
        // dataSource may be null here. The next lookup then fails too and the event is logged and
        // dropped.
        if ("audio" == dataSource?.getConsumerKind(id)) {
            return
        }
        val consumer = dataSource?.getConsumer(id) ?: run {
            Logger.warn("""
                        ParticipantController::onPeerVideoMuted::appData for consumerId $id not found
                    """.trimIndent())
            return
        }
        val peerId = consumer.peerId
        joinedParticipants.find { it.id == peerId }?.let { joinedParticipant ->
            if (!consumer.paused) {
                joinedParticipant.setVideoEnabled(false)
                notifyParticipantChanged(joinedParticipant)
            }
        } ?: run {
            Logger.warn("""
                ParticipantController::onPeerVideoMuted::joinedParticipant with peerId $peerId not found
            """.trimIndent())
        }
    }

    /**
     * Only hive meetings act on this event. Other meeting types leave video state unchanged.
     */
    fun onPeerVideoUnmuted(webSocketConsumerUnmutedModel: ConsumerUnmutedModel) {
        if (hiveEnabled) {
            joinedParticipants.find { it.id == webSocketConsumerUnmutedModel.peerId }
                ?.also {
                    it.setVideoEnabled(true)
                    notifyParticipantChanged(it)
                } ?: run {
                Logger.warn("""
                        ParticipantController::onPeerVideoUnmuted::joinedParticipant with peerId ${webSocketConsumerUnmutedModel.peerId} not found
                    """.trimIndent())
            }
        }
    }

    // Function for pinnedEvent
    fun onPinPeer(peerId: String?) {
        // A null id unpins. State is cleared only when the old pinned peer is still joined, and
        // onUnpinned follows.
        if (peerId == null) {
            val oldPinnedPeerId = pinnedPeerId
            oldPinnedPeerId?.let {
                joinedParticipants.find { it.id == oldPinnedPeerId }?.also { unpinned ->
                    pinnedPeerId = null
                    peerGrid.pinnedPeerId = null
                    dispatch { it.onUnpinned(unpinned) }
                }
            }
        } else {
            // The pin is stored here and in peerGrid even when the peer is not joined yet.
            // onPinned is dispatched only for a joined peer.
            pinnedPeerId = peerId
            peerGrid.pinnedPeerId = peerId
            joinedParticipants.find { it.id == pinnedPeerId }?.also { pinned ->
                dispatch { it.onPinned(pinned) }
            }
            // In hive meetings the pinned peer is activated whether or not it is joined.
            if (controller is HiveController) {
                scope.launch {
                    controller.activatePeer(peerId)
                }
            }
        }
    }

    /**
     * Only on page 0: priorities are updated and the grid is refreshed, because shouldRefresh is
     * passed as true.
     */
    override fun onPeersEntriesUpdated(entries: List<PeerWithPriority>) {
        if (currentPageNumber != 0) return
        updateActiveParticipantsWithPriorities(entries.toMutableList(), true)
    }

    /**
     * Same per-participant onUpdated path as notifyParticipantUpdated.
     */
    fun notifyParticipantChanged(participant: BaseParticipant) {
        dispatchParticipantUpdate(participant.id) {
            onUpdated(participant)
        }
    }

    /**
     * Rebuilds page 0 from peerGrid: first the grid peers, then other joined peers up to a page,
     * with one slot kept for self.
     */
    override suspend fun refreshGridParticipantsHive(
        shouldOverrideSelection: Boolean
    ) {
        if (currentPageNumber != 0) return
        val joinedPeerIds = joinedParticipants.map { it.id }
        val currentRoomPeers = peerGrid.getAllPeers().toList()
        if (currentPageNumber != 0) {
            Logger.log("""
                ParticipantController::refreshGridParticipants::not_refreshing_grid_in_not_active_grid_mode
            """.trimIndent())
            return
        }
        // One slot is reserved for self, which updateActiveParticipantsHiveNode appends. With
        // pageSize 9, eight peers are chosen.
        val pageSize = participantInfo.presetInfo.grid.pageSize - 1
        val peersToActivate = mutableSetOf<String>()
        val filteredRoomPeers = mutableListOf<String>()
        currentRoomPeers
            .filterTo(filteredRoomPeers) { it != selfParticipant.id && joinedPeerIds.contains(it) }
        peersToActivate += filteredRoomPeers
        var peersToActivateIds = peersToActivate.toMutableList()

        // Example with 8 slots: three grid peers leave 5 slots, filled by the first five other
        // joined ids. Ten grid peers give -2, so only the first 8 are kept.
        val shortfall = pageSize - peersToActivate.size
        if (shortfall >= 0) {
            Logger.log("""
                    ParticipantController::refreshGridParticipants::adding_peers
                """.trimIndent())
            val filteredPeerIds = mutableListOf<String>()
            joinedPeerIds
                .filterTo(filteredPeerIds) { it !in peersToActivate && it != selfParticipant.id }

            peersToActivateIds.addAll(filteredPeerIds.take(shortfall))
        } else {
            // If shortfall is negative, we need to remove some peers
            peersToActivateIds = peersToActivateIds.take(pageSize).toMutableList()
        }

        updateActiveParticipantsHiveNode(peersToActivateIds.toList(), shouldOverrideSelection)
    }

    /**
     * A listener already registered for this id is not added twice. The list is replaced, never
     * mutated in place.
     */
    override fun addParticipantUpdateListener(
        dyteMeetingParticipant: BaseParticipant,
        dyteParticipantUpdateListener: DyteParticipantUpdateListener
    ) {
        val existingListeners = peerListeners[dyteMeetingParticipant.id]
        val updatedListeners = ArrayList<DyteParticipantUpdateListener>()
        if (existingListeners != null) {
            updatedListeners.addAll(existingListeners)
            if (!existingListeners.contains(dyteParticipantUpdateListener)) {
                updatedListeners.add(dyteParticipantUpdateListener)
            }
        } else {
            updatedListeners.add(dyteParticipantUpdateListener)
        }
        peerListeners[dyteMeetingParticipant.id] = updatedListeners
    }

    override fun removeParticipantUpdateListener(
        dyteMeetingParticipant: BaseParticipant,
        dyteParticipantUpdateListener: DyteParticipantUpdateListener
    ) {
        // Like add, removal builds a new list, so a dispatch already iterating the old list is
        // unaffected.
        peerListeners[dyteMeetingParticipant.id]?.let { listeners ->
            peerListeners[dyteMeetingParticipant.id] = ArrayList(listeners).apply { remove(dyteParticipantUpdateListener) }
        }
    }

    /**
     * Calls super.dispatch directly, so onSelfUpdated is sent even before self has joined, and it
     * is sent only once.
     */
    fun notifyEventListenersOfSelf() {
        super.dispatch {
            it.onSelfUpdated(JoinedParticipantsEvent(this, hostController, waitlistController))
        }
    }

    override val currentPageNumber: Int
        get() = pageInfo.currentPageNumber

    /**
     * Negative pages throw. The hive path computes page peers locally, while the non-hive path
     * asks the server with GET_PAGE.
     */
    override suspend fun setPage(pageNumber: Int) {
        if (pageNumber < 0) {
            throw IllegalArgumentException("page number cant be less than 0")
        }
        // The hive branch does not update currentPage. Only the non-hive path sets it.
        if (hiveEnabled) {
            val newPeers = if (pageNumber == 0) {
                // When page is switched back to 0, restore to previous selectedPeers
                selectedPeers.toList()
            } else {
                val gridPeers = peerGrid.priorityPeerIds().filter { peerId -> joinedParticipants.any { it.id == peerId } }
                // The other joined peers, without the grid peers (the pinned one among them) and
                // self, fill the slots the grid peers leave. For example, pageSize 9 with 3 grid
                // peers gives 6: page 2 then takes the other ids 6 until min(12, their count). An
                // empty or reversed range yields no extra peers.
                val joinedPeerIds = joinedParticipants.map { it.id }.filter { it !in gridPeers && it != selfParticipant.id }
                val peersPerPage = participantInfo.presetInfo.grid.pageSize - gridPeers.size
                val start = (pageNumber - 1) * peersPerPage
                val end = minOf(peersPerPage * pageNumber, joinedPeerIds.size)
                gridPeers + joinedPeerIds.slice(start until end)
            }
            updateParticipantPage(peerIds = newPeers, pageNumber, pageInfo.currentPageNumber)

            return
        }
        // Set before the request, so onSelectedPeersChanged stops acting on page-0 selections
        // while this call is in flight.
        currentPage = pageNumber
        val params = hashMapOf<String, JsonElement>()
        params["pageNum"] = JsonPrimitive(pageNumber)
        val response = socketController.sendMessageParsed<GetPageResponse>(
            OutboundMeetingEventType.GET_PAGE, JsonObject(params)
        )
        // An empty reply leaves the grid and pageInfo as they were.
        if (response.peers.isNotEmpty()) {
            updateParticipantPage(response.peers, pageNumber, pageInfo.currentPageNumber)
        }
    }

    /**
     * Places peerIds into the active grid, reusing the slots of peers that dropped out. It then
     * sends the hive layer only the selection changes.
     */
    override suspend fun updateActiveParticipantsHiveNode(
        peerIds: List<String>,
        shouldOverrideSelection: Boolean
    ) {
        // Example: active [A, B, C, self] and peerIds [A, D]. B, C and self are marked replaceable
        // (indexes 1, 2 and 3).
        val activeIds2 = activeParticipants.toList().map { it.id }.toMutableList()

        // Key order follows peerIds. Only key membership is read below.
        val m = LinkedHashMap<String, Boolean>()
        peerIds.forEach { id -> m[id] = true }
        // indexes of active peers that are not part of the new list or no longer joined
        val allIndexes = mutableListOf<Int>()
        activeIds2.forEachIndexed { index, activeParticipantId ->
            if (!m.containsKey(activeParticipantId) || joinedParticipants.none { it.id == activeParticipantId }) {
                allIndexes.add(index)
            }
        }

        peerIds.forEach { peerId ->
            val isNew = activeParticipants.toList().none {
                // no active participant with this id yet
                p -> p.id == peerId
            }
            if (isNew) {
                // In the example, 4 is not less than 2, so D takes the last replaceable index 3,
                // giving [A, B, C, D].
                if (activeIds2.size < peerIds.size) {
                    // if there are leftover slots, add at the end
                    activeIds2.add(peerId)
                    return@forEach
                }
                // else, take the last replaceable index and put the peer in that slot
                allIndexes.removeLastOrNull()?.also { index -> activeIds2[index] = peerId }
            }
        }

        // peers of the new list go first
        if (meetingType == MeetingType.WEBINAR) {
            // A stable sort that puts new-list ids first and keeps their slot order, giving [A, D,
            // B, C].
            activeIds2.sortBy {
                m[it] != true
            }
        } else {
            activeIds2.sortBy {
                m[it] != true
            }
        }
        // clear out active participants and reinsert them in the new order
        this@ParticipantController.activeParticipants.clear()
        // Only the new list's peers stay, each once: stale ids and self's earlier entries go.
        activeIds2.filter { m.containsKey(it) }.distinct().forEach { id ->
            val notNullParticipant = joinedParticipants.find { p -> p.id == id } ?: run {
                Logger.log("updateActiveParticipants::participant_not_in_joined_list $id ")
                // An id that is no longer joined is skipped.
                return@forEach
            }
            this@ParticipantController.activeParticipants.add(notNullParticipant)
        }
        // Self always goes last. In webinars it is only added while on stage, so the example ends
        // as [A, D, self].
        if (meetingType != MeetingType.WEBINAR || selfParticipant.stageStatus == StageStatus.ON_STAGE) {
            this@ParticipantController.activeParticipants.add(selfParticipant)
        }
        updatePageState()
        dispatch { it.onActiveUpdated() }
        // Clearing the selection makes every new peer a subscribe and leaves nothing to
        // unsubscribe.
        if (shouldOverrideSelection) {
            selectedPeers = LinkedHashSet()
        }
        val uniqueNewPeers = peerIds.toSet()
        val peersToUnsubscribe = mutableListOf<String>()
        val peersToSubscribe = mutableListOf<String>()
        // Example: selection {A, B} and new {A, D} means B is deactivated and D activated.
        selectedPeers.forEach { peer ->
            if (!uniqueNewPeers.contains(peer)) {
                peersToUnsubscribe += peer
            }
        }
        uniqueNewPeers.forEach { newPeer ->
            if (!selectedPeers.contains(newPeer)) {
                peersToSubscribe += newPeer
            }
        }
        selectedPeers = uniqueNewPeers
        if (peersToSubscribe.isEmpty() && peersToUnsubscribe.isEmpty()) {
            Logger.log("ParticipantController::updateActiveParticipants::current_selected_peers_are_same")
            return
        }
        // The calls run in order on the caller's coroutine. The cast assumes controller is a
        // HiveController whenever hive is enabled.
        if (hiveEnabled) {
            peersToUnsubscribe.forEach {
                (controller as HiveController).deactivatePeer(it)
            }
            peersToSubscribe.forEach {
                (controller as HiveController).activatePeer(it)
            }
        }
    }

    /**
     * Blocks the calling thread until the update runs on scope's context. Returns null when the
     * peer is not joined or already has this status.
     */
    @Throws(InterruptedException::class)
    override fun updatePeerStageStatus(
        peerId: String,
        updatedStageStatus: StageStatus,
    ): ParticipantsController.UpdatePeerStageStatusResult? = runBlocking(scope.coroutineContext) {
        val participant = joinedParticipants.find { it.id == peerId } ?: return@runBlocking null
        val oldStatus = participant.stageStatus
        if (oldStatus == updatedStageStatus) return@runBlocking null
        participant.stageStatus = updatedStageStatus
        dispatchParticipantUpdate(peerId) { onStageStatusUpdated(participant) }
        ParticipantsController.UpdatePeerStageStatusResult(
            oldStatus,
            participant
        )
    }

    /**
     * Priorities are kept only for joined peers. Unknown ids are dropped instead of stored for
     * later.
     */
    override fun updateActiveParticipantsWithPriorities(peersWithPriority: List<PeerWithPriority>, shouldRefresh: Boolean) {
        peersWithPriority.forEach { item ->
            if (joinedParticipants.any { it.id == item.peerId }) {
                peerGrid.updatePriority(item.peerId, item.priority)
            }
        }
        if (shouldRefresh) {
            scope.launch {
                refreshGridParticipantsHive(shouldOverrideSelection = false)
            }
        }
    }

    /**
     * Self is returned unchanged. Any other peer gets a stage status from the JoinedEvent cache,
     * or else a socket lookup, falling back to OFF_STAGE.
     */
    private fun createHiveParticipant(
        meetingPeerUser: PeerUserEvent,
    ): Participant {
        if (meetingPeerUser.id == selfParticipant.id) {
            return selfParticipant
        }
        // Blocks the caller, which may be a socket handler, until the status lookup completes on
        // scope's context.
        val peerStageStatus = runBlocking(scope.coroutineContext) {
            peerStageStatuses[meetingPeerUser.id]?.let { stageStatus ->
                peerStageStatuses.remove(meetingPeerUser.id)
                return@runBlocking stageStatus
            }
            getPeerWebSocketStageStatus(meetingPeerUser.id)
        }
        if (peerStageStatus == null) {
            Logger.warn("ParticipantController::onPeerJoined::hive stageStatus received for ${meetingPeerUser.id} is null")
        }
        // The event is copied with the resolved status, so the caller's event keeps its own value.
        val peerWithStageStatus = meetingPeerUser.copy(
            stageStatus = peerStageStatus ?: ParticipantInfoStatus.OFF_STAGE
        )
        return PeerUserEvent.fromPeerUser(peerWithStageStatus, selfParticipant, this, hostController)
    }

    /**
     * Example with pageSize 9: 10 joined gives ceil(10/9)+1 = 3 pages, and 9 joined stays at 1
     * page. On page 0 of 3, the third argument is true because a later page exists, and the fourth
     * is false because this is the first page.
     */
    private fun updatePageState(page: Int = pageInfo.currentPageNumber) {
        var numPages = 1
        if (joinedParticipants.size - 1 >= participantInfo.presetInfo.grid.pageSize) {
            numPages = ceil(joinedParticipants.size.toFloat() / participantInfo.presetInfo.grid.pageSize).toInt() + 1
        }
        val info = pageInfo.copy(
            numPages,
            page,
            if (page >= numPages - 1) {
                false
            } else {
                true
            },
            if (page <= 0) {
                false
            } else {
                true
            },
        )
        if (info != pageInfo) {
            pageInfo = info
        }
    }


    /** The counts of the participants shown and present: what RoomParticipants reports. */
    val pageState: PageState
        get() {
            // A single snapshot keeps the three counts consistent with each other while the list
            // changes.
            val active = activeParticipants.toList()
            return PageState(
                active.any { it.isAudioEnabled() },
                active.any { it.isVideoEnabled() },
                active.count { it.isAudioEnabled() },
                joinedParticipants.size,
            )
        }

    /**
     * A plain holder with no equality of its own, so two equal states are not equal objects.
     */
    class PageState(val isAudioEnabled: Boolean, val isVideoEnabled: Boolean, val audioCount: Int, val participantCount: Int)

    // The hive controller's names for the handlers above.

    /** The media room's peers as self joined it. */
    fun handleRoomJoined(payload: RoomJoinedPayload) {
        /**
         * Only id, userId, name and stageStatus are carried over from each peer before reusing
         * onRoomJoined.
         */
        onRoomJoined(RoomJoinedEvent(payload.peers.map { PeerUserEvent(it.id, it.userId, it.name, stageStatus = it.stageStatus) }))
    }

    fun onSelectedPeers(selectedPeers: SelectedPeersEvent) = onSelectedPeersChanged(selectedPeers)

    fun onSelectedPeersDiff(entries: List<PeerWithPriority>) = onPeersEntriesUpdated(entries)

    fun onPeerLeft(peerLeft: PeerLeftEvent) = onPeerLeftInternal(peerLeft)

    /**
     * Forwards force as shouldOverrideSelection, so a forced refresh re-subscribes every chosen
     * peer.
     */
    suspend fun refreshGridParticipants(force: Boolean = false) = refreshGridParticipantsHive(force)

    /**
     * A snapshot of the active ids in display order, with self included when it is on the grid.
     */
    fun getActivePeerIds(): List<String> = activeParticipants.toList().map { it.id }

    /** The media layer's events; the consumers of peers reach the participants through the grid. */
    fun handleHiveEvent(event: ConsumerEvent) {
        // Only the event's name is logged. No participant state changes here.
        Logger.debug("ParticipantController::handleHiveEvent::${event.name}")
    }

    /**
     * A peer joined the media room (PEER_JOINED_BROADCAST). Self's own broadcast is skipped; a
     * payload that does not decode is logged and dropped.
     */
    suspend fun onPeerJoinedBroadcast(payload: ByteArray?) {
        // A null payload throws inside the try and is logged like a decode failure. A broadcast
        // without a participant returns silently.
        val peer = try {
            PeerJoinBroadcast.ADAPTER.decode(payload!!).participant ?: return
        } catch (e: Exception) {
            Logger.log("ParticipantController: Error in peer joined broadcast")
            return
        }
        // Empty peer ids are ignored, just like self's own broadcast.
        if (peer.peerId == selfParticipant.id || peer.peerId.isEmpty()) return
        // Goes through addPeer's hive path, so the peer's stage status is looked up before it is
        // added.
        addPeer(PeerUserEvent(id = peer.peerId, userId = peer.userId, name = peer.displayName))
        // Page 0 is re-filled so the new peer can take a free slot. The refresh returns at once on
        // any other page.
        refreshGridParticipantsHive()
    }
}
