package app.hive2

import base.BaseController
import base.ControllerListener
import socketservice.SocketEvent.RoomEvent as MessageType
import socketservice.SocketService
import socketservice.SocketServiceException
import socketservice.SocketStateListener
import room.JoinRoomMessage
import room.RoomInfo
import listeners.SocketControllerListener
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import observability.Logger
import app.transport.SocketState
import socket.SocketClient
import socket.SocketIoEvent
import socket.SocketIoListener

class SocketController(private val controllerContainer: MeetingController) :
    BaseController<SocketControllerListener>() {
    /**
     * All socket callbacks are launched on this one thread, so the state flags below change in the
     * order events arrive.
     */
    private val scope: CoroutineScope = CoroutineScope(newSingleThreadContext("MeetingScope${hashCode()}"))
    private lateinit var oldSocket: SocketClient
    private lateinit var newSocket: SocketService
    private lateinit var internalEmitter: BaseController<ControllerListener>
    private var reconnecting = false
    private var useNewSocketOnly = false
    private var connected = false
    private var joinPending = false
    private lateinit var timer: ReconnectTimer
    private var peerId: Long = -1
    /** Self was removed from the meeting (kicked or rejected): the sockets stay closed. */
    @Volatile
    private var removed = false

    private fun onConnectFailed() {
        // Connection failures are reported only until the first successful connection, because
        // connected is never reset outside init.
        if (!connected) dispatch { it.onConnectFailed() }
    }

    private fun onConnected() {
        reconnecting = false
        joinPending = false
        // The flag is set after dispatching, so the first connection reports onSocketConnected and
        // every later one reports onSocketReconnected.
        if (!connected) dispatch { it.onSocketConnected() } else dispatch { it.onSocketReconnected() }
        connected = true
    }

    private fun onConnecting() {
        // Once connected, a later Connecting state asks to join the room instead of reporting
        // connecting again.
        if (!connected) dispatch { it.onSocketConnecting() } else connectIfReady()
    }

    private fun onDisconnected() {
        dispatch { it.onSocketDisconnected() }
    }

    private fun onSocketStateChanged(state: SocketState) {
        Logger.info("SocketController::$state")
        when (state) {
            is SocketState.Connected -> {
                Logger.info("SocketController Connection::SocketService Connected")
                onConnected()
            }

            is SocketState.Connecting -> {
                Logger.info("SocketController Connection::SocketService Connecting")
                onConnecting()
            }

            is SocketState.ConnectFailed -> {
                Logger.info("SocketController Connection::SocketService ConnectFailed")
                onConnectFailed()
            }

            is SocketState.Disconnected -> {
                Logger.info("SocketController Connection::SocketService Disconnected")
                onDisconnected()
            }

            else -> {}
        }
    }

    private suspend fun onSocketStateChangedSuspend(state: SocketState) {
        Logger.info("SocketController::New::$state")
        if (state is SocketState.Connected) {
            // The room is joined only when a room session exists. In new-socket-only mode the
            // emitter is reset instead.
            if (controllerContainer.roomState.hasRoomSession()) {
                if (!useNewSocketOnly) {
                    joinRoomSocketService()
                } else {
                    internalEmitter.dispatch { it.reset() }
                }
            }
        } else if (state is SocketState.Disconnected) {
            // 1000 is a normal close; any other code reconnects
            if (state.code != 1000) reconnectSocketsWithNewPeerId()
        }
    }

    private fun onSocketIoEvent(event: SocketIoEvent) {
        if (event is SocketIoEvent.Connected) {
            Logger.info("SocketController Connection::SocketIO Connected")
            onConnected()
        } else if (event is SocketIoEvent.Disconnected) {
            Logger.info("SocketController Connection::SocketIO Disconnected")
            onDisconnected()
        }
    }

    private suspend fun onSocketIoEventSuspend(event: SocketIoEvent) {
        Logger.info("SocketController::Old::$event")
        if (event is SocketIoEvent.Connected) {
            if (!useNewSocketOnly) {
                internalEmitter.dispatch { it.reset() }
            }
        } else if (event is SocketIoEvent.Disconnected) {
            // disconnects initiated by the client itself are not retried
            if (event.reason != "io client disconnect") reconnectSocketsWithNewPeerId()
        }
    }

    private suspend fun reconnectSocketsWithNewPeerId() {
        Logger.info("SocketController: reconnectSocketsWithNewPeerId $reconnecting")
        // Both sockets can report a drop for the same outage; this flag lets only the first start
        // a reconnect. Only onConnected clears it.
        if (reconnecting) return
        if (removed) return
        reconnecting = true
        internalEmitter.dispatch { it.reconnect() }
        // The old socket is disconnected before the new one is prepared. Both then get the same
        // peer id before either rejoins.
        if (!useNewSocketOnly) oldSocket.disconnect()
        newSocket.prepare()
        // This is the value last stored by joinRoomSocketService, which is an empty string in
        // new-socket-only mode.
        val peerId = controllerContainer.sessionInfo.peerId
        if (!useNewSocketOnly) oldSocket.setPeerId(peerId)
        newSocket.setPeerId(peerId)
        // A removal heard while the old connections closed ends the reconnect here.
        if (removed) return
        if (!useNewSocketOnly) {
            oldSocket.rejoin()
        }
        try {
            newSocket.rejoin()
        } catch (e: SocketServiceException) {
            // The failed connect is logged; the reconnect goes on as when it was only logged.
            Logger.error("SocketController::rejoin::failed", e)
        }
        // A removal heard while the sockets connected again closes them once more.
        if (removed) {
            oldSocket.disconnect()
            newSocket.disconnect()
        } else if (!useNewSocketOnly) {
            // The room's media is joined again once the socket service, which carries it, is back.
            dispatch { it.connectRoom() }
        }
    }

    private fun connectIfReady() {
        // joinPending allows only one connectRoom dispatch until the next onConnected clears it.
        if (connected && hasPeerId() && !joinPending) {
            joinPending = true
            dispatch { it.connectRoom() }
        }
    }

    private fun hasPeerId(): Boolean {
        // Only 0 counts as absent, so the initial -1 passes this check.
        return peerId != 0L
    }

    suspend fun joinRoomSocketService() {
        val roomId = controllerContainer.sessionInfo.roomId
        val name = controllerContainer.roomState.localParticipant.name
        val image = controllerContainer.roomState.localParticipant.picture
        try {
            val peerId = if (!useNewSocketOnly) controllerContainer.fetchPeerId() else ""
            controllerContainer.sessionInfo.peerId = peerId
            newSocket.sendMessage(
                MessageType.JOIN_ROOM.id,
                controllerContainer.joinRoomRequest(peerId, roomId, name)
            )
        } catch (e: Exception) {
            // A cancelled join goes on being cancelled; a failed fetch or send is logged and
            // dropped, and nothing here retries it.
            if (e is CancellationException) throw e
            Logger.error("Controller::sendJoinRoomSocketService::failed", e)
        }
    }

    fun init(hasOnlyNewSocket: Boolean) {
        oldSocket = controllerContainer.socketClient
        newSocket = controllerContainer.getNewSocketService()
        internalEmitter = controllerContainer.getEmitter()
        internalEmitter.addListener(object : ControllerListener {
            override fun onDestroy() {
                removed = true
            }
        })
        useNewSocketOnly = hasOnlyNewSocket
        connected = false
        removed = false
        // Only one socket drives the connected, reconnected and failed callbacks, chosen by mode.
        if (useNewSocketOnly) {
            newSocket.addStateListener(object : SocketStateListener {
                override fun onStateChanged(newState: SocketState) {
                    scope.launch { onSocketStateChanged(newState) }
                }
            })
        } else {
            oldSocket.addEventListener(object : SocketIoListener {
                override fun onEvent(event: SocketIoEvent) {
                    scope.launch { onSocketIoEvent(event) }
                }
            })
        }
        // Both sockets always get the reconnect listeners, whatever the mode.
        newSocket.addStateListener(object : SocketStateListener {
            override fun onStateChanged(newState: SocketState) {
                scope.launch { onSocketStateChangedSuspend(newState) }
            }
        })
        oldSocket.addEventListener(object : SocketIoListener {
            override fun onEvent(event: SocketIoEvent) {
                scope.launch { onSocketIoEventSuspend(event) }
            }
        })
        // The timer's reconnect also runs on the single scope thread.
        timer = ReconnectTimer(controllerContainer.getDispatcher()) {
            scope.launch { reconnectSocketsWithNewPeerId() }
        }
    }
}
