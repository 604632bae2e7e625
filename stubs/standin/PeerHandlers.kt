// Part of the stand-in meeting server (MeetingServer.kt): one peer's info as the room knows it
// (GET_PEER_INFO), and the room's broadcasts about peers (a peer left, the peer pinned for
// everyone) in the Wire messages that the clients decode. Registered in Handlers.kt.
package standin

import app.hive2.StageStatus
import media.edge.GlobalPeerPinningBroadcast
import media.edge.PeerLeaveBroadcast
import okio.ByteString.Companion.toByteString
import peermessages.StageType
import proto.ChatChannelParticipant
import proto.PeerInfoResponse
import socketproto.SocketMessage
import socketservice.SocketEvent
import standin.MeetingServer.Reply

/** GET_PEER_INFO: the request holds the peer's id; the answer is that joined peer with its stage status. */
internal fun MeetingServer.registerPeerInfo() {
    onSocketRequest(SocketEvent.RoomEvent.GET_PEER_INFO.id) { peer, message ->
        if (!peer.joined) return@onSocketRequest Reply.Rejected("not joined")
        val id = message.payload?.utf8().orEmpty()
        val known = peer.room.peers[id]?.takeIf { it.joined } ?: return@onSocketRequest Reply.Rejected("unknown peer $id")
        val stage = when (synchronized(peer.room.features) { peer.room.features.stage[id] }) {
            StageType.STAGE_TYPE_ON_STAGE -> StageStatus.ON_STAGE
            StageType.STAGE_TYPE_APPROVED_STAGE -> StageStatus.ACCEPTED_TO_JOIN_STAGE
            StageType.STAGE_TYPE_REQUESTED_STAGE -> StageStatus.REQUESTED_TO_JOIN_STAGE
            else -> StageStatus.OFF_STAGE
        }
        Reply.Answer(PeerInfoResponse.ADAPTER.encode(PeerInfoResponse(ChatChannelParticipant(id = known.id, stageStatus = stage.toString()))))
    }
}

/** Tells a peer that another peer left the room. */
internal fun MeetingServer.Peer.sendPeerLeft(peerId: String) =
    sendSocket(SocketEvent.RoomEvent.PEER_LEAVE_BROADCAST.id, PeerLeaveBroadcast.ADAPTER.encode(PeerLeaveBroadcast(peerId)))

/** Tells a peer who is pinned for everyone; an unpin (no peer) carries no payload. */
internal fun MeetingServer.Peer.sendPinned(peerId: String?) {
    val payload = peerId?.let { GlobalPeerPinningBroadcast.ADAPTER.encode(GlobalPeerPinningBroadcast(it)).toByteString() }
    socket?.takeIf { it.isOpen }?.send(SocketMessage.adapter.encode(SocketMessage(SocketEvent.RoomEvent.GLOBAL_PEER_PIN_BROADCAST.id, null, payload)))
}
