/*
 * Relays websocket room-join callbacks to the single registered RoomJoinListener; setListener
 * replaces any earlier one.
 */
package app.plugins

import base.ControllerListener
import app.join.JoinRoomModel

class RoomEventForwarder : RoomJoinListenerStore, ControllerListener {
    private var listener: RoomJoinListener? = null

    override fun onWebSocketJoinRoom(webSocketJoinRoomModel: JoinRoomModel) {
        super.onWebSocketJoinRoom(webSocketJoinRoomModel)
        // With no listener set, the join only reaches the default handling.
        listener?.onRoomJoined()
    }

    override fun clearListener() {
        listener = null
    }

    override fun setListener(listener: RoomJoinListener) {
        this.listener = listener
    }
}
