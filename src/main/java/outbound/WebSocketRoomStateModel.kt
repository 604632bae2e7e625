package outbound

import kotlinx.serialization.Serializable
import payloads.InboundPayload

/** websocket/room-state: the reply to getRoomState. */
@Serializable
data class WebSocketRoomStateModel(val roomState: WebSocketRoomState) : InboundPayload

/** The room: its names, its peers and the plugins enabled in it (participants, by plugin id). */
@Serializable
data class WebSocketRoomState(
    val roomName: String = "",
    val displayTitle: String = "",
    val roomUuid: String = "",
    val peers: List<WebSocketRoomPeer> = emptyList(),
    val participants: List<WebSocketRoomPlugin> = emptyList(),
)

/** A peer of the room. */
@Serializable
data class WebSocketRoomPeer(val peerId: String, val userId: String = "", val name: String = "")

/** A plugin enabled in the room (peerId is the plugin's id) and the user who enabled it. */
@Serializable
data class WebSocketRoomPlugin(val peerId: String, val userId: String? = null)
