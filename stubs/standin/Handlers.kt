// Part of the stand-in meeting server (MeetingServer.kt): the one place where its request
// handlers are registered. Each feature adds its own register function and one line below.
package standin

import meeting.signaling.RoomMethod
import org.json.JSONObject
import socketservice.SocketEvent
import standin.MeetingServer.Companion.roomMessage
import standin.MeetingServer.Reply

internal fun MeetingServer.registerHandlers() {
    registerJoinAndRelay()
    registerSfuRequests()
}

/** Joining a room and relaying messages to the room's other peers, on both sockets. */
private fun MeetingServer.registerJoinAndRelay() {
    onSocketRequest(SocketEvent.RoomEvent.JOIN_ROOM.id) { peer, message ->
        peer.joined = true
        peer.info = message.payload ?: okio.ByteString.EMPTY
        val others = peer.room.others(peer)
        others.forEach { it.sendSocket(SocketEvent.RoomEvent.PEER_JOINED_BROADCAST.id, peer.info.toByteArray()) }
        // The reply lists the peers already in the room, one id a line.
        Reply.Answer(others.joinToString("\n") { it.id }.toByteArray())
    }
    onSocketRequest(SocketEvent.BroadcastEvent.BROADCAST_MESSAGE.id) { peer, message ->
        if (!peer.joined) return@onSocketRequest Reply.Rejected("not joined")
        peer.room.others(peer).forEach { it.sendSocket(SocketEvent.BroadcastEvent.BROADCAST_MESSAGE.id, message.payload?.toByteArray() ?: ByteArray(0)) }
        Reply.None
    }
    onRoomRequest(RoomMethod.JOIN_ROOM) { peer, payload ->
        peer.joined = true
        val others = peer.room.others(peer)
        val joined = JSONObject((payload as? JSONObject)?.toString() ?: "{}").put("id", peer.id)
        others.forEach { it.sendRoomNode(roomMessage("websocket/peer-joined", joined)) }
        val peers = others.map { JSONObject().put("id", it.id) }
        Reply.Answer(roomMessage("websocket/join-room", JSONObject().put("peers", org.json.JSONArray(peers))))
    }
    onRoomRequest(RoomMethod.ROOM_MESSAGE) { peer, payload ->
        if (!peer.joined) return@onRoomRequest Reply.Rejected("not joined")
        peer.room.others(peer).forEach { it.sendRoomNode(roomMessage("websocket/room-message", payload)) }
        Reply.Answer(roomMessage("websocket/room-message", payload))
    }
}
