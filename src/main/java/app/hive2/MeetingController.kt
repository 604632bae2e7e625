package app.hive2

import observability.Logger
import app.call.ProducerManager
import app.call.PeerManager
import app.call.ConnectionHandler
import listeners.StateListener

class MeetingController(private val components: MeetingComponents, private val socketService: socketservice.SocketService) {
    private lateinit var _sfuUtils: ProducerManager
    private var isSfuEnabled = false

    /**
     * Usable directly as an onGranted or onDenied callback.
     */
    object PermissionsGranted : () -> Unit {
        override fun invoke() {
            Logger.info("permissions granted")
        }
    }

    object PermissionsDenied : () -> Unit {
        override fun invoke() {
            Logger.info("------permissions denied")
        }
    }

    /**
     * Pushes the current state to the listener as soon as it is invoked.
     */
    class ListenerSetup(private val controller: MeetingController) : (StateListener) -> Unit {
        override fun invoke(it: StateListener) {
            it.onStateUpdated(controller.stateHolder().currentState())
        }
    }

    private fun initVideoAudioMeetingSfu() {
        // _sfuUtils must be assigned first, and must match the type this flag selects. Otherwise
        // the property access or the cast throws.
        if (isSfuEnabled)
            (_sfuUtils as PeerManager).init()
        else  {
            (_sfuUtils as ConnectionHandler).attach(components)
        }
    }

    private fun initVideoAudioMeetingInit() {
        platformUtilsProvider.getMediaUtils().init()
    }

    private val platformUtilsProvider get() = components.platformUtilsProvider

    /** The room and token of this meeting, and the peer id self holds in it now. */
    val sessionInfo = SessionInfo(components.meetingSession)

    /** Whether self holds a room session, and who self is in it. */
    val roomState = MeetingRoomState(components)

    /** The room node's socket (the old one). */
    val socketClient get() = components.socketClient

    private val dispatcher = kotlinx.coroutines.Dispatchers.Default

    fun getNewSocketService(): socketservice.SocketService = socketService

    fun getEmitter(): base.BaseController<base.ControllerListener> = components.internalEventsEmitter

    fun getDispatcher(): kotlinx.coroutines.CoroutineDispatcher = dispatcher

    fun stateHolder(): RoomStateNotifier = components.roomStateNotifier

    /** Self's peer id for the session, under which both sockets join the room again. */
    suspend fun fetchPeerId(): String = sessionInfo.peerId

    /** The socket service's join request for self, as the hive controller sends it when joining. */
    fun joinRoomRequest(peerId: String, roomName: String, displayName: String): ByteArray =
        socket.room.JoinRoomRequest.ADAPTER.encode(
            socket.room.JoinRoomRequest(socket.room.RoomPeer(peerId, components.meetingSession.userId, displayName), roomName)
        )

    /** The room is joined: self holds a room session from now on. */
    fun onRoomJoined() {
        roomState.joined = true
    }
}

/** The meeting's room, token and self's current peer id, kept in the meeting's parameters. */
class SessionInfo(private val params: MeetingParams) {
    var peerId: String
        get() = params.peerId
        set(value) = params.updatePeerId(value)

    val roomId: String get() = params.roomName

    val token: String get() = params.authToken
}

class MeetingRoomState(private val components: MeetingComponents) {
    @Volatile
    internal var joined = false

    fun hasRoomSession(): Boolean = joined

    val localParticipant: LocalParticipant
        get() = components.selfController.getSelfParticipant().let { LocalParticipant(it.name, it.getImageUrl() ?: "") }
}

class LocalParticipant(val name: String, val picture: String)
