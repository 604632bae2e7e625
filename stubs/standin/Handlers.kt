// Part of the stand-in meeting server (MeetingServer.kt): the one place where its request
// handlers are registered. Each feature adds its own register function and one line below.
package standin

import meeting.signaling.RoomMethod
import org.json.JSONObject
import socket.room.JoinRoomResponse
import socketservice.SocketEvent
import standin.MeetingServer.Companion.roomMessage
import standin.MeetingServer.Reply

internal fun MeetingServer.registerHandlers() {
    registerJoinAndRelay()
    registerParticipantRequests()
    registerFeatureHandlers()
    registerSfuRequests()
    registerRoomNodeFeatures()
    registerMeetingRequests()
    registerChat()
    registerPeerInfo()
}

/** What each peer announced of itself when it joined the room node. */
private val announced = java.util.Collections.synchronizedMap(java.util.WeakHashMap<MeetingServer.Peer, JSONObject>())

/** Joining a room and relaying messages to the room's other peers, on both sockets. */
private fun MeetingServer.registerJoinAndRelay() {
    onSocketRequest(SocketEvent.RoomEvent.JOIN_ROOM.id) { peer, message ->
        // The room announces the peer as it said itself in its join (the waitlist lists its name).
        peer.info = message.payload ?: okio.ByteString.EMPTY
        // A waitlisted peer is answered as such and joins once a host admits it.
        if (peer.waitlisted()) return@onSocketRequest Reply.Answer(JoinRoomResponse.ADAPTER.encode(JoinRoomResponse(JoinRoomResponse.JoinedPeer(peer.id, waitlisted = true))))
        peer.joined = true
        val others = peer.room.others(peer)
        others.forEach { it.sendSocket(SocketEvent.RoomEvent.PEER_JOINED_BROADCAST.id, peer.info.toByteArray()) }
        // The reply is self as admitted, with the ids of the peers already in the room.
        Reply.Answer(JoinRoomResponse.ADAPTER.encode(JoinRoomResponse(JoinRoomResponse.JoinedPeer(peer.id), others.map { it.id })))
    }
    onSocketRequest(SocketEvent.BroadcastEvent.BROADCAST_MESSAGE.id) { peer, message ->
        if (!peer.joined) return@onSocketRequest Reply.Rejected("not joined")
        peer.room.others(peer).forEach { it.sendSocket(SocketEvent.BroadcastEvent.BROADCAST_MESSAGE.id, message.payload?.toByteArray() ?: ByteArray(0)) }
        Reply.None
    }
    onRoomRequest(RoomMethod.JOIN_ROOM) { peer, payload ->
        peer.joined = true
        peer.userId = (payload as? JSONObject)?.optString("userId")?.takeIf { it.isNotEmpty() } ?: peer.id
        // The joining peer's preset: a host is one of the room's hosts; a waiting room, once a
        // joining preset names it, holds the room's later peers until a host admits them.
        if ((payload as? JSONObject)?.optBoolean("host") == true) peer.room.features.hosts += peer.id
        if ((payload as? JSONObject)?.optBoolean("waitingRoom") == true) peer.room.features.waitingRoom = true
        val others = peer.room.others(peer)
        val joined = JSONObject((payload as? JSONObject)?.toString() ?: "{}").put("id", peer.id)
        announced[peer] = joined
        others.forEach { it.sendRoomNode(roomMessage("websocket/peer-joined", joined)) }
        if (peer.room.recording) peer.sendRecording(true)
        // Each peer already in is listed as it announced itself, with its stage status.
        val peers = others.map { JSONObject((announced[it] ?: JSONObject().put("id", it.id)).toString()).put("stageStatus", it.roomNodeStageStatus()) }
        Reply.Answer(roomMessage("websocket/join-room", JSONObject().put("peers", org.json.JSONArray(peers))))
    }
    onRoomRequest(RoomMethod.ROOM_MESSAGE) { peer, payload ->
        if (!peer.joined) return@onRoomRequest Reply.Rejected("not joined")
        peer.room.others(peer).forEach { it.sendRoomNode(roomMessage("websocket/room-message", payload)) }
        Reply.Answer(roomMessage("websocket/room-message", payload))
    }
}

/** The room node's participant requests: a page of the grid, pinning a peer, self mute and unmute. */
private fun MeetingServer.registerParticipantRequests() {
    // A page holds GRID_PAGE_SIZE of the other joined peers, ordered by id; page 0 is the first.
    onRoomRequest(RoomMethod.GET_PAGE) { peer, payload ->
        if (!peer.joined) return@onRoomRequest Reply.Rejected("not joined")
        val page = (payload as? JSONObject)?.optInt("pageNum") ?: 0
        val ids = peer.room.others(peer).map { it.id }.sorted()
        val from = (maxOf(page, 1) - 1) * GRID_PAGE_SIZE
        val onPage = ids.drop(from).take(GRID_PAGE_SIZE)
        Reply.Answer(roomMessage("websocket/get-page", JSONObject().put("peers", org.json.JSONArray(onPage))))
    }
    onRoomRequest(RoomMethod.PIN_PARTICIPANT) { peer, payload ->
        // Only a host pins a peer for everyone.
        if (!peer.joined || peer.id !in peer.room.features.hosts) return@onRoomRequest Reply.Rejected("not a host")
        val pinned = JSONObject().put("peerId", (payload as? JSONObject)?.optString("id")?.takeIf { it.isNotEmpty() } ?: JSONObject.NULL)
        peer.room.others(peer).forEach { it.sendRoomNode(roomMessage("websocket/pin-peer", pinned)) }
        Reply.Answer(roomMessage("websocket/pin-peer", pinned))
    }
    for ((method, path) in listOf(RoomMethod.MUTE_SELF_AUDIO to "websocket/peer-muted", RoomMethod.UN_MUTE_SELF_AUDIO to "websocket/peer-unmuted")) {
        onRoomRequest(method) { peer, _ ->
            if (!peer.joined) return@onRoomRequest Reply.Rejected("not joined")
            val muted = JSONObject().put("peerId", peer.id)
            peer.room.others(peer).forEach { it.sendRoomNode(roomMessage(path, muted)) }
            Reply.Answer(roomMessage(path, muted))
        }
    }
}

private const val GRID_PAGE_SIZE = 6
