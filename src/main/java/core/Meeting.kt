package core

import android.app.Activity
import app.call.DefaultCallController
import app.call.HivePeerManager
import app.files.UtilsProvider
import app.files.UtilsProviderImpl
import app.hive.DefaultHiveNodeSocketHandler
import app.hive.DefaultHiveSFUSocketHandler
import app.hive2.ApiClient
import app.hive2.ConnectionListener
import app.hive2.HiveController
import app.hive2.IceServers
import app.hive2.LiveStreamController
import app.hive2.MediaEventRegistry
import app.hive2.MeetingComponents
import app.hive2.MeetingController
import app.hive2.MeetingEvent
import app.hive2.MeetingMediaController
import app.hive2.MeetingParams
import app.hive2.ParticipantController
import app.hive2.PermissionManager
import app.hive2.RoomApi
import app.hive2.RoomJoinState
import app.hive2.RoomState
import app.hive2.RoomStateNotifier
import app.hive2.SelfController
import app.hive2.SessionController
import app.hive2.SocketController
import app.hive2.TransportStateLogger
import app.join.JoinRoomModel
import app.participant.MeetingInfo
import app.participant.RoomParticipants
import app.participant.SelfParticipant
import app.participant.WaitListStatus
import app.permissions.PermissionsProvider
import app.plugins.PluginsController
import app.polls.PollsController
import app.polls.PollsControllerApi
import app.polls.PollsRoomNodeController
import app.polls.listener.PollListener
import app.polls.PollsSocketServiceController
import app.permissions.PluginsPermissions
import app.plugins.RoomEventForwarder
import dalleno.DalleNoController
import stage.StageController
import stage.StageRoomNodeController
import stage.StageSocketController
import app.room.host.HostController
import app.room.host.HostRoomNodeController
import app.room.host.HostSocketServiceController
import app.settings.ChatPermissions
import app.settings.GridSettings
import app.settings.MediaPermissions
import app.settings.ParticipantConfig
import app.settings.ParticipantInfo
import app.settings.ParticipantSettings
import app.settings.ParticipantStatsFlow
import app.settings.PresetInfo
import base.BaseController
import chat.core.BaseChatController
import chat.core.ChatFileUploader
import chat.core.RoomNodeChatController
import base.ControllerListener
import config.RoomNodeConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import listeners.ChatListener
import listeners.DyteMeetingListener
import listeners.DyteParticipantListener
import listeners.MeetingListener
import listeners.SocketControllerListener
import media.MediaController
import meeting.signaling.RoomMethod
import meeting.signaling.WebSocketEvent
import room.RoomApiListener
import room.RoomSocketHandler
import settings.MeetingType
import settings.RoomSettings
import socket.RoomNodeSocketService
import socket.SocketEventHandler
import socket.SocketClient
import socket.SocketIoMessageResponseParser
import socket.StreamManager
import socketservice.SocketEvent
import socketservice.SockratesSocketService
import socket.room.JoinRoomResponse
import stage.Analytics
import waitingroom.hive.HiveWaitlistController
import waitingroom.hive.WaitlistHostSocketHandler
import waitingroom.hive.WaitlistSocketSubscription
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

/**
 * The meeting: the composition root that creates every controller, socket and platform object of
 * one meeting, holds them as its MeetingComponents, registers the controllers' listeners and joins
 * the room. [init] builds the parts for a MeetingInfo, [join] joins the room and [leave] leaves
 * it. Made by [MeetingFactory.create].
 */
class Meeting internal constructor(private val activity: Activity) : MeetingComponents {
    /**
     * The meeting's controllers block on this scope's context (runBlocking) from threads of its own
     * and of Dispatchers.Default; its threads grow as needed, so a blocked caller never starves it.
     */
    private val dispatcher = Executors.newCachedThreadPool { Thread(it, "meeting").apply { isDaemon = true } }.asCoroutineDispatcher()
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    private val meetingListeners = CopyOnWriteArrayList<DyteMeetingListener>()
    private val mediaListeners = CopyOnWriteArrayList<MeetingListener>()
    private val participantListeners = CopyOnWriteArrayList<DyteParticipantListener>()
    private val eventListeners = CopyOnWriteArrayList<(MeetingEvent) -> Unit>()

    private lateinit var info: MeetingInfo
    private lateinit var params: SessionParams
    private lateinit var utils: UtilsProviderImpl
    private val internalEvents = BaseController<ControllerListener>()
    private val events = MeetingEvents()
    private val parser = SocketIoMessageResponseParser()
    private val stateNotifier = RoomStateNotifier()
    private val analytics = Analytics()
    private lateinit var socketService: SockratesSocketService
    private lateinit var roomNode: RoomNodeSocketService
    private lateinit var peerManager: HivePeerManager
    private lateinit var hostController: HostController
    private lateinit var permissionManager: PermissionManager
    private lateinit var hiveController: HiveController
    private lateinit var participantController: ParticipantController
    private lateinit var selfController: SelfController
    private lateinit var waitlistController: HiveWaitlistController
    private lateinit var roomParticipants: RoomParticipants
    private lateinit var liveStreamController: LiveStreamController
    private lateinit var mediaController: MediaController
    private lateinit var meetingController: MeetingController
    private lateinit var socketController: SocketController
    private lateinit var pollManager: PollsControllerApi
    private lateinit var stageController: StageController
    private lateinit var pluginsController: DalleNoController
    private lateinit var streamManager: StreamManager
    private lateinit var roomSettings: RoomSettings
    private lateinit var transportLogger: TransportStateLogger
    private lateinit var chatController: RoomNodeChatController
    private val roomApi = MeetingRoomApi()

    /** Self, the local participant. */
    val self: SelfParticipant get() = selfController.getSelfParticipant()

    /** The header view's name for self. */
    val localUser: SelfParticipant get() = self

    /** The meeting's participants: who is present, on the current page, pinned and waiting. */
    val participants: RoomParticipants get() = roomParticipants

    /** The live stream's controls and state (start, stop, url, status). */
    val liveStream: SessionController get() = liveStreamController

    /** The meeting's chat: its messages, sending to everyone or to chosen peers, and the history. */
    val chat: BaseChatController get() = chatController
    /** The webinar or live stream stage: requests, the host's answers, joining and leaving it. */
    val stage: StageController get() = stageController

    /** When the room started (ISO 8601), as the join loads it; null until then. */
    val startedAt: String? get() = params.startedAt

    /** Where the media room's join stands. */
    val joinState: RoomJoinState get() = stateNotifier.currentState()

    /**
     * Builds the meeting's parts for [meetingInfo]: the platform utilities, both sockets, the media
     * manager and every controller, wired to one another and registered on the internal events.
     */
    fun init(meetingInfo: MeetingInfo) {
        info = meetingInfo
        params = SessionParams(meetingInfo, UUID.randomUUID().toString())
        utils = UtilsProviderImpl(activity)
        utils.initialize(this)
        socketService = SockratesSocketService(meetingInfo.baseDomain, params.peerId, meetingInfo.id, meetingInfo.authToken, true)
        roomNode = RoomNodeSocketService(this)
        peerManager = HivePeerManager(scope, DefaultHiveSFUSocketHandler(socketService), socketService, mediaListeners, tracks = utils.getMediaUtils())
        // Webinars send host controls to the room node, which tells the peers they act on.
        hostController = if (meetingInfo.meetingType == MeetingType.WEBINAR) HostRoomNodeController(roomNode) else HostSocketServiceController(socketService)
        permissionManager = PermissionManager(this)
        val roomSocketHandler = RoomSocketHandler(socketService)
        hiveController = HiveController(
            this,
            DefaultHiveNodeSocketHandler(socketService, Json, utils.getPlatformUtils()),
            Json,
            socketService,
            roomSocketHandler,
        )
        val participantInfo = participantInfo(meetingInfo)
        participantController = ParticipantController(
            RoomState(),
            true,
            participantInfo,
            utils.getVideoUtils(),
            roomNode,
            hostController,
            hiveController,
            scope,
            events,
            meetingInfo.meetingType,
            socketService,
            roomSocketHandler,
        )
        selfController = SelfController(
            permissionManager,
            internalEvents,
            params.peerId,
            false,
            RoomState(),
            roomNode,
            utils.getMediaUtils(),
            participantInfo,
            participantController,
            params,
            hostController,
            socketService,
            scope,
            utils.getVideoUtils(),
        )
        selfController.setMediaCallback(peerManager)
        participantController.selfParticipant = selfController.getSelfParticipant()
        waitlistController = HiveWaitlistController(
            WaitlistHostSocketHandler(socketService),
            WaitlistSocketSubscription(socketService),
            internalEvents,
            selfController.getSelfParticipant(),
            scope,
            participantController,
            hostController,
        )
        participantController.waitlistController = waitlistController
        roomParticipants = RoomParticipants(participantController, hostController, waitlistController)
        hiveController.data = roomParticipants
        mediaController = MediaController(socketService)
        liveStreamController = LiveStreamController(this, socketService)
        meetingController = MeetingController(this, socketService)
        socketController = SocketController(meetingController)
        pollManager = if (meetingInfo.meetingType == MeetingType.WEBINAR) {
            PollsRoomNodeController(PresetPollPermissions(meetingInfo.hostControls), roomNode)
        } else {
            PollsSocketServiceController(PresetPollPermissions(meetingInfo.hostControls), socketService)
        }
        streamManager = StreamManager(roomNode, socketService)
        roomSettings = RoomSettings(meetingInfo.id, meetingInfo.meetingType)
        transportLogger = TransportStateLogger(this)
        val chatSettings = participantInfo.config.settings.chat
        chatController = RoomNodeChatController(
            utils,
            chatSettings.isPublicEnabled,
            chatSettings.isPublicEnabled,
            chatSettings.isPrivateEnabled,
            chatSettings.isPrivateEnabled,
            ChatFileUploader("https://${meetingInfo.baseDomain}/chat/files"),
            scope,
            roomNode,
        ) { self.displayName }
        chatController.setUuid(meetingInfo.id)
        // Webinars keep their stage (and their polls, above) on the room node; other meetings on the
        // socket service.
        stageController = if (meetingInfo.meetingType == MeetingType.WEBINAR) {
            StageRoomNodeController(self, participantController, hostController, selfController, participantInfo.data().settings(), roomNode, scope)
        } else {
            StageSocketController(self, socketService, scope, participantController, selfController, DefaultCallController(), internalEvents, meetingInfo.meetingType)
        }
        stageController.registerListeners()
        pollManager.subscribe()
        val pluginJoins = RoomEventForwarder()
        pluginsController = DalleNoController(Json, roomNode, parser, params.peerId, scope, PresetPluginPermissions(meetingInfo.hostControls), pluginJoins, events, meetingInfo.plugins)
        // The room node tells when the room's recording starts and stops.
        roomNode.addMessageListener(WebSocketEvent.WEB_SOCKET_RECORDING_STARTED, SocketEventHandler { meetingListeners.forEach { it.onRecordingStarted() } })
        roomNode.addMessageListener(WebSocketEvent.WEB_SOCKET_RECORDING_STOPPED, SocketEventHandler { meetingListeners.forEach { it.onRecordingStopped() } })
        meetingListeners.forEach { selfController.addListener(it) }
        participantListeners.forEach { participantController.addListener(it) }
        internalEvents.addListener(selfController)
        internalEvents.addListener(participantController)
        internalEvents.addListener(waitlistController)
        internalEvents.addListener(stageController)
        internalEvents.addListener(pluginJoins)
        // A peer the waiting room admitted joins the room. A dropped connection closes self's media;
        // once the sockets rejoin the room, the media connects and joins again.
        internalEvents.addListener(object : ControllerListener {
            override fun onAccepted() {
                scope.launch { runCatching { joinRoom() } }
            }

            override fun reconnect() = hiveController.disconnectMedia()
        })
        socketController.addListener(object : SocketControllerListener {
            override fun connectRoom() = hiveController.connectMedia()
        })
    }

    /**
     * Joins the room: both sockets connect, the socket supervisor starts, the room node is joined
     * and then the media room. Returns once the media room's join has completed or failed; a
     * failure (the server refused the join, a socket could not connect) is thrown, with both
     * sockets closed. A peer that the waiting room may hold asks the socket service first: while it
     * waits, join returns with self WAITING, and self joins the room once a host admits it.
     */
    suspend fun join() {
        socketService.connect()
        roomNode.init(RoomNodeConfig(params.peerId, roomNodeUrl()))
        roomNode.connect()
        socketController.init(false)
        hiveController.init()
        liveStreamController.init()
        if (info.waitingRoomEnabled && !info.hostControls && waitlisted()) return
        joinRoom()
    }

    /** Asks the socket service to join; a waitlisted answer leaves self WAITING. */
    private suspend fun waitlisted(): Boolean {
        val request = meetingController.joinRoomRequest(params.peerId, params.roomName, info.displayName)
        val reply = socketService.requestResponse(SocketEvent.RoomEvent.JOIN_ROOM.id, request) ?: return false
        if (JoinRoomResponse.ADAPTER.decode(reply).peer?.waitlisted != true) return false
        self.setWaitListStatus(WaitListStatus.WAITING)
        selfController.notifyListeners { it.onWaitListStatusUpdate(WaitListStatus.WAITING) }
        return true
    }

    /** Joins the room node and then the media room; a failed join closes both sockets. */
    private suspend fun joinRoom() {
        // Self's preset goes with the join: host, and whether the room keeps a waiting room.
        val payload = JsonObject(mapOf("name" to JsonPrimitive(info.displayName), "userId" to JsonPrimitive(info.userId),
            "host" to JsonPrimitive(info.hostControls), "waitingRoom" to JsonPrimitive(info.waitingRoomEnabled)))
        val joined = roomNode.sendMessageParsed<JoinRoomModel>(RoomMethod.JOIN_ROOM, payload)
        internalEvents.emitEvent { it.onJoinRoom(joined) }
        internalEvents.emitEvent { it.onRoomJoined(joined) }
        internalEvents.emitEvent { it.onWebSocketJoinRoom(joined) }
        pollManager.loadPolls()
        // The join's callbacks would run on the main thread; its outcome is read from the join
        // state, which the hive controller sets before joinRoom returns.
        chatController.loadChatMessages()
        hiveController.joinRoom(null, null)
        val state = joinState
        if (state is RoomJoinState.Failed) {
            roomNode.disconnect()
            socketService.disconnect()
            throw state.error
        }
    }

    /** Leaves the room: the media room is left and both sockets are closed. */
    suspend fun leave() {
        hiveController.leaveRoom()
        roomNode.disconnect()
        socketService.disconnect()
        scope.cancel()
        dispatcher.close()
    }

    private fun roomNodeUrl(): String = "https://room-node.${info.baseDomain}/"

    fun addMeetingListener(listener: DyteMeetingListener) {
        meetingListeners.addIfAbsent(listener)
        if (::selfController.isInitialized) selfController.addListener(listener)
    }

    fun removeMeetingListener(listener: DyteMeetingListener) {
        meetingListeners.remove(listener)
        if (::selfController.isInitialized) selfController.removeListener(listener)
    }

    fun addChatListener(listener: ChatListener) = chatController.addListener(listener)

    fun addPollListener(listener: PollListener) = (pollManager as PollsController).addListener(listener)

    fun addParticipantListener(listener: DyteParticipantListener) {
        participantListeners.addIfAbsent(listener)
        if (::participantController.isInitialized) participantController.addListener(listener)
    }

    fun removeParticipantListener(listener: DyteParticipantListener) {
        participantListeners.remove(listener)
        if (::participantController.isInitialized) participantController.removeListener(listener)
    }

    /** Hears the meeting's sockets: connected, dropped, reconnected, failed. */
    fun addSocketListener(listener: SocketControllerListener) = socketController.addListener(listener)

    /** Hears self's media turning on and off as the media manager applies it. */
    fun addListener(listener: MeetingListener) {
        mediaListeners.addIfAbsent(listener)
    }

    fun removeListener(listener: MeetingListener) {
        mediaListeners.remove(listener)
    }

    /** Hears the meeting's events (connection, live stream, screen shares, plugins). */
    fun addMeetingEventListener(listener: (MeetingEvent) -> Unit) {
        eventListeners.addIfAbsent(listener)
    }

    override fun getMediaEventRegistry(): MediaEventRegistry = events

    override fun getAnalytics(): Analytics = analytics

    override fun getConnectionListener(): ConnectionListener = transportLogger

    override fun getRoomParticipants(): RoomParticipants = roomParticipants

    override fun getParticipantController(): ParticipantController = participantController

    override fun getPlatformUtilsProvider(): UtilsProvider = utils

    override fun getLivestreamController(): SessionController = liveStreamController

    override fun getPermissionHandler(): MeetingMediaController = permissionManager

    override fun getMediaController(): MediaController = mediaController

    override fun getRoomApi(): RoomApi = roomApi

    override fun getMeetingSession(): MeetingParams = params

    override fun getPeerManager(): HivePeerManager = peerManager

    override fun getStreamManager(): StreamManager = streamManager

    override fun getInternalEventsEmitter(): BaseController<ControllerListener> = internalEvents

    override fun getPollManager(): PollsControllerApi = pollManager

    override fun getSocketClient(): SocketClient = roomNode

    override fun getPlugins(): DalleNoController = pluginsController

    override fun getRoomSettings(): RoomSettings = roomSettings

    override fun getSelfController(): SelfController = selfController

    override fun getMessageParser(): SocketIoMessageResponseParser = parser

    override fun getRoomStateNotifier(): RoomStateNotifier = stateNotifier

    override fun getMeetingController(): MeetingController = meetingController

    override fun getApiClient(): ApiClient = iceServers

    private val iceServers = object : ApiClient {
        /** The meeting's servers need no ICE servers of their own. */
        override suspend fun getICEServers() = IceServers(emptyList())
    }

    /** The meeting's events, handed to every meeting-event listener. */
    private inner class MeetingEvents : MediaEventRegistry {
        private val producerListeners = CopyOnWriteArrayList<listeners.ProducerListener>()
        private val consumerListeners = CopyOnWriteArrayList<listeners.ConsumerListener>()

        override fun addProducerListener(listener: listeners.ProducerListener) {
            producerListeners.add(listener)
        }

        override fun emit(event: MeetingEvent) {
            eventListeners.forEach { it(event) }
        }

        override fun removeProducerListener(listener: listeners.ProducerListener) {
            producerListeners.remove(listener)
        }

        override fun addConsumerListener(listener: listeners.ConsumerListener) {
            consumerListeners.add(listener)
        }

        override fun removeConsumerListener(listener: listeners.ConsumerListener) {
            consumerListeners.remove(listener)
        }

        override fun dispose() {
            producerListeners.clear()
            consumerListeners.clear()
            eventListeners.clear()
        }
    }

    /** The room node as a room API: connecting and disconnecting it, and the room's id. */
    private inner class MeetingRoomApi : RoomApi {
        private var roomId: String? = null
        private var listener: RoomApiListener? = null

        override suspend fun connectRoom(authToken: String, roomId: String) {
            this.roomId = roomId
            roomNode.connect()
        }

        override fun setListener(listener: RoomApiListener) {
            this.listener = listener
        }

        override suspend fun disconnectRoom(authToken: String, roomId: String) {
            roomNode.disconnect()
        }

        override fun setRoomId(roomId: String) {
            this.roomId = roomId
        }

        override suspend fun createRoom(displayName: String, roomName: String, userId: String, authToken: String, isAudioOnly: Boolean): String {
            roomId = roomName
            return roomName
        }

        override fun getRoomId(): String? = roomId

        /** The hive media manager consumes from the media room, not from room node offers. */
        override fun onNewConsumer(request: models.NewConsumer) {}
    }

    private companion object {
        fun participantInfo(info: MeetingInfo): ParticipantInfo {
            val settings = ParticipantSettings(
                MediaPermissions(info.audioAllowed, info.videoAllowed),
                info.hostControls,
                info.meetingType,
                info.waitingRoomEnabled,
                ChatPermissions(info.publicChat, info.privateChat),
            )
            return ParticipantInfo(
                info.displayName,
                info.userId,
                null,
                null,
                ParticipantConfig("", settings, ParticipantStatsFlow()),
                PresetInfo(GridSettings(info.pageSize)),
            )
        }
    }
}

/** The meeting's parameters, from its MeetingInfo; the peer id changes when the sockets rejoin. */
internal class SessionParams(private val info: MeetingInfo, private var peer: String) : MeetingParams {
    private var authToken = info.authToken
    private var roomName = info.id
    private var meetingId = info.id
    private var roomUuid = ""
    var startedAt: String? = null
        private set

    override fun getUserId(): String = info.userId

    override fun getMeetingType(): MeetingType = info.meetingType

    override fun getAuthToken(): String = authToken

    override fun setAuthToken(authToken: String) {
        this.authToken = authToken
    }

    override fun getRoomName(): String = roomName

    override fun setRoomName(roomName: String) {
        this.roomName = roomName
    }

    override fun getUserName(): String = info.displayName

    override fun getMeetingId(): String = meetingId

    override fun setMeetingId(meetingId: String) {
        this.meetingId = meetingId
    }

    override fun getDisplayName(): String = info.displayName

    override fun getServerUrl(): String = info.baseDomain

    override fun isConnected(): Boolean = true

    override fun getMediaConfig(): app.hive2.MeetingConfig = app.hive2.MeetingConfig(info.audioAllowed, info.videoAllowed)

    override fun getPeerId(): String = peer

    override fun updatePeerId(peerId: String) {
        peer = peerId
    }

    override fun getMediaPermissions(): MediaPermissions = MediaPermissions(info.audioAllowed, info.videoAllowed)

    override fun setRoomUuid(roomUuid: String) {
        this.roomUuid = roomUuid
    }

    override fun setMeetingStartedTimestamp(startedAt: String) {
        this.startedAt = startedAt
    }
}

/** Who may activate and deactivate the room's plugins: hosts. */
private class PresetPluginPermissions(private val host: Boolean) : PluginsPermissions {
    override fun canActivate(): Boolean = host

    override fun canDeactivate(): Boolean = host
}

/** Who may create, see and vote in polls: hosts create them, everyone sees and votes. */
private class PresetPollPermissions(private val host: Boolean) : PermissionsProvider {
    override fun canCreatePoll(): Boolean = host

    override fun canViewPoll(): Boolean = true

    override fun canVote(): Boolean = true
}
