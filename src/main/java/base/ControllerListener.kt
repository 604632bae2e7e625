package base

import app.join.JoinRoomModel

/**
 * The meeting's internal lifecycle events, sent through the internal events emitter to every
 * controller that registered; each controller overrides the ones it acts on.
 */
interface ControllerListener {
    fun onStart() {}

    fun onResume() {}

    fun onPause() {}

    fun onStop() {}

    fun onLeave() {}

    fun onDestroy() {}

    fun onAccepted() {}

    fun onRejected() {}

    fun onWaitlistCleanup() {}

    fun onStageEntered() {}

    fun onLivestreamStageEntered() {}

    fun onStageExit() {}

    fun onSelfMediaStopped() {}

    fun onRoomJoined() {}

    fun onJoinRoom(joinRoomModel: JoinRoomModel) {}

    fun onRoomJoined(joinRoomModel: JoinRoomModel) {}

    fun onRoomJoined(payload: app.models.RoomJoinedPayload) {}

    fun onWebSocketJoinRoom(joinRoomModel: JoinRoomModel) {}

    fun onRoomLeft() {}

    fun connectToRoomNode() {}

    fun connectMedia() {}

    fun disconnectMedia() {}

    fun createProducers() {}

    fun closeProducers() {}

    fun reset() {}

    fun reconnect() {}

    suspend fun reconnectTransport(transport: app.state.HiveTransport) {}

    suspend fun handleSocketServiceRoomJoined() {}
}
