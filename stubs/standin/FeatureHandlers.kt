// Part of the stand-in meeting server (MeetingServer.kt): the socket service's requests of the
// meeting's features (stage, polls, host controls and the waiting room). Their state is kept per room, here, and every
// change is broadcast to the room. Registered in Handlers.kt.
package standin

import app.polls.proto.CreatePollRequest
import app.polls.proto.PollEventMessage
import app.polls.proto.PollOptionProto
import app.polls.proto.PollProto
import app.polls.proto.PollVoteProto
import app.polls.proto.PollsListProto
import app.polls.proto.VotePollRequest
import media.edge.HostControlAllRequest
import media.edge.HostControlAllResponse
import media.edge.HostControlPeerRequest
import media.edge.HostControlPeerResponse
import media.edge.PinPeerRequest
import protocol.KickPeerRequest
import socket.room.JoinRoomRequest
import peermessages.PeerStatusUpdate
import peermessages.StageType
import socketservice.SocketEvent
import stagemessages.DenyStageRequest
import stagemessages.GetStagePeersResponse
import stagemessages.GetStageRequestsResponse
import stagemessages.GrantStageRequest
import stagemessages.LeaveStageRequest
import stagemessages.StageRequest
import standin.MeetingServer.Companion.roomMessage
import standin.MeetingServer.Reply
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import org.json.JSONObject
import waitingroom.hive.WaitlistEntry
import java.util.Collections
import java.util.WeakHashMap

/**
 * A room's feature state. hosts are the peer ids that the room's preset makes hosts; with
 * waitingRoom on, other peers wait until a host admits them.
 */
class RoomFeatures {
    val hosts: MutableSet<String> = Collections.synchronizedSet(mutableSetOf())
    @Volatile var waitingRoom = false
    val waitlist = LinkedHashMap<String, MeetingServer.Peer>()
    val admitted = mutableSetOf<String>()
    val stage = LinkedHashMap<String, StageType>()
    val polls = mutableListOf<PollProto>()
    var pinnedPeerId: String? = null
}

private val features = Collections.synchronizedMap(WeakHashMap<MeetingServer.Room, RoomFeatures>())

val MeetingServer.Room.features: RoomFeatures get() = standin.features.getOrPut(this) { RoomFeatures() }

private fun MeetingServer.Room.joinedPeers() = peers.values.filter { it.joined }

internal fun MeetingServer.registerFeatureHandlers() {
    registerStage()
    registerPolls()
    registerHostControls()
    registerWaitingRoom()
}

/**
 * Whether a joining peer has to wait: it is then put on the waiting list, which the hosts are sent.
 * A peer already joined in the room (on the room node) does not wait.
 */
internal fun MeetingServer.Peer.waitlisted(): Boolean {
    val state = room.features
    synchronized(state) {
        if (joined || !state.waitingRoom || id in state.hosts || id in state.admitted) return false
        state.waitlist[id] = this
    }
    room.toHosts(SocketEvent.WaitingRoomMessage.WAITING_ROOM_LIST_UPDATED.id, room.waitlistJson())
    return true
}

private fun MeetingServer.Room.waitlistJson(): ByteArray = synchronized(features) {
    Json.encodeToString(ListSerializer(WaitlistEntry.serializer()), features.waitlist.values.map { WaitlistEntry(it.id, it.displayName()) }).encodeToByteArray()
}

/** The name a peer gave in its socket-service join, if it sent one. */
private fun MeetingServer.Peer.displayName(): String? = runCatching { JoinRoomRequest.ADAPTER.decode(info).peer?.displayName }.getOrNull()

private fun MeetingServer.Room.toHosts(event: Int, payload: ByteArray) =
    joinedPeers().filter { it.id in features.hosts }.forEach { it.sendSocket(event, payload) }

/** The waiting room: hosts list the waiting peers and accept or reject them by id. */
private fun MeetingServer.registerWaitingRoom() {
    fun host(peer: MeetingServer.Peer) = peer.joined && peer.id in peer.room.features.hosts

    onSocketRequest(SocketEvent.WaitingRoomMessage.GET_WAITING_ROOM_REQUESTS.id) { peer, _ ->
        if (!host(peer)) return@onSocketRequest Reply.Rejected("not a host")
        Reply.Answer(peer.room.waitlistJson())
    }
    for ((request, answer) in listOf(
        SocketEvent.WaitingRoomMessage.ACCEPT_WAITING_ROOM_REQUESTS to SocketEvent.WaitingRoomMessage.WAITING_ROOM_REQUEST_ACCEPTED,
        SocketEvent.WaitingRoomMessage.REJECT_WAITING_ROOM_REQUESTS to SocketEvent.WaitingRoomMessage.WAITING_ROOM_REQUEST_REJECTED,
    )) {
        onSocketRequest(request.id) { peer, message ->
            if (!host(peer)) return@onSocketRequest Reply.Rejected("not a host")
            val ids = Json.decodeFromString(ListSerializer(String.serializer()), message.payload!!.utf8())
            val state = peer.room.features
            val waiting = synchronized(state) {
                ids.mapNotNull { state.waitlist.remove(it) }.onEach { if (answer == SocketEvent.WaitingRoomMessage.WAITING_ROOM_REQUEST_ACCEPTED) state.admitted += it.id }
            }
            if (waiting.isEmpty()) return@onSocketRequest Reply.Rejected("not waiting")
            waiting.forEach {
                it.sendSocket(answer.id, ByteArray(0))
                peer.room.toHosts(SocketEvent.WaitingRoomMessage.WAITING_ROOM_PEER_REMOVED.id, it.id.toByteArray())
            }
            Reply.Answer(ByteArray(0))
        }
    }
}

/**
 * The stage: a peer requests it, cancels, joins once granted and leaves; a host grants, denies or
 * removes peers (named by user id). Each change is broadcast to the
 * room as the peer's new stage type, and the hosts get the pending requests.
 */
private fun MeetingServer.registerStage() {
    fun host(peer: MeetingServer.Peer) = peer.joined && peer.id in peer.room.features.hosts

    fun userId(room: MeetingServer.Room, peerId: String) = room.peers[peerId]?.userId ?: peerId

    // The requests name peers by user id; the stage is kept by peer id.
    fun peerIds(room: MeetingServer.Room, userIds: List<String>) = room.joinedPeers().filter { it.userId in userIds }.map { it.id }

    fun requests(room: MeetingServer.Room) = synchronized(room.features) {
        GetStageRequestsResponse(room.features.stage.filterValues { it == StageType.STAGE_TYPE_REQUESTED_STAGE }.keys.map { StageRequest(it, userId(room, it)) })
    }

    fun move(room: MeetingServer.Room, peerIds: List<String>, from: Set<StageType>, to: StageType): List<MeetingServer.Peer> {
        val moved = synchronized(room.features) {
            peerIds.filter { (room.features.stage[it] ?: StageType.STAGE_TYPE_OFF_STAGE) in from }.onEach { room.features.stage[it] = to }
        }
        moved.forEach { id -> room.joinedPeers().forEach { it.sendSocket(SocketEvent.Stage.PEER_STAGE_STATUS_UPDATE.id, PeerStatusUpdate(id, to).encode()) } }
        room.toHosts(SocketEvent.Stage.GET_STAGE_REQUESTS.id, requests(room).encode())
        return room.joinedPeers().filter { it.id in moved }
    }

    val off = setOf(StageType.STAGE_TYPE_OFF_STAGE)
    val requested = setOf(StageType.STAGE_TYPE_REQUESTED_STAGE)
    onSocketRequest(SocketEvent.Stage.REQUEST_STAGE_ACCESS.id) { peer, _ ->
        move(peer.room, listOf(peer.id), off, StageType.STAGE_TYPE_REQUESTED_STAGE)
        Reply.None
    }
    onSocketRequest(SocketEvent.Stage.CANCEL_STAGE_REQUEST.id) { peer, _ ->
        move(peer.room, listOf(peer.id), requested, StageType.STAGE_TYPE_OFF_STAGE)
        Reply.None
    }
    onSocketRequest(SocketEvent.Stage.GRANT_STAGE_REQUEST.id) { peer, message ->
        if (!host(peer)) return@onSocketRequest Reply.Rejected("not a host")
        val ids = peerIds(peer.room, GrantStageRequest.ADAPTER.decode(message.payload!!).userIds)
        move(peer.room, ids, requested + off, StageType.STAGE_TYPE_APPROVED_STAGE).forEach { it.sendSocket(message.event, ByteArray(0)) }
        Reply.None
    }
    onSocketRequest(SocketEvent.Stage.DENY_STAGE_REQUEST.id) { peer, message ->
        if (!host(peer)) return@onSocketRequest Reply.Rejected("not a host")
        val ids = peerIds(peer.room, DenyStageRequest.ADAPTER.decode(message.payload!!).userIds)
        move(peer.room, ids, requested, StageType.STAGE_TYPE_OFF_STAGE).forEach { it.sendSocket(message.event, ByteArray(0)) }
        Reply.None
    }
    onSocketRequest(SocketEvent.Stage.JOIN_STAGE.id) { peer, _ ->
        move(peer.room, listOf(peer.id), setOf(StageType.STAGE_TYPE_APPROVED_STAGE), StageType.STAGE_TYPE_ON_STAGE)
        Reply.None
    }
    onSocketRequest(SocketEvent.Stage.LEAVE_STAGE.id) { peer, message ->
        val ids = peerIds(peer.room, LeaveStageRequest.ADAPTER.decode(message.payload!!).userIds)
        // Only a host may take others off the stage.
        if (!host(peer) && ids.any { it != peer.id }) return@onSocketRequest Reply.Rejected("not a host")
        move(peer.room, ids, setOf(StageType.STAGE_TYPE_ON_STAGE, StageType.STAGE_TYPE_APPROVED_STAGE), StageType.STAGE_TYPE_OFF_STAGE)
        Reply.None
    }
    onSocketRequest(SocketEvent.Stage.GET_STAGE_REQUESTS.id) { peer, _ ->
        if (!host(peer)) return@onSocketRequest Reply.Rejected("not a host")
        Reply.Answer(requests(peer.room).encode())
    }
    onSocketRequest(SocketEvent.Stage.GET_STAGE_PEERS.id) { peer, _ ->
        val onStage = synchronized(peer.room.features) { peer.room.features.stage.filterValues { it == StageType.STAGE_TYPE_ON_STAGE }.keys.toList() }
        Reply.Answer(GetStagePeersResponse(onStage).encode())
    }
}

/** Polls: created and voted by any joined peer, broadcast to the whole room, listed on request. */
private fun MeetingServer.registerPolls() {
    onSocketRequest(SocketEvent.Polls.CREATE_POLL.id) { peer, message ->
        if (!peer.joined) return@onSocketRequest Reply.Rejected("not joined")
        val request = CreatePollRequest.ADAPTER.decode(message.payload!!)
        val poll = synchronized(peer.room.features) {
            val polls = peer.room.features.polls
            PollProto("poll-${polls.size + 1}", request.question, request.anonymous, request.hideVotes, peer.id,
                request.options.map { PollOptionProto(it, emptyList(), 0) }).also { polls += it }
        }
        val event = PollEventMessage.ADAPTER.encode(PollEventMessage(poll))
        peer.room.joinedPeers().forEach { it.sendSocket(SocketEvent.Polls.CREATE_POLL.id, event) }
        Reply.None
    }
    onSocketRequest(SocketEvent.Polls.VOTE_POLL.id) { peer, message ->
        if (!peer.joined) return@onSocketRequest Reply.Rejected("not joined")
        val request = VotePollRequest.ADAPTER.decode(message.payload!!)
        val updated = synchronized(peer.room.features) {
            val polls = peer.room.features.polls
            val index = polls.indexOfFirst { it.pollId == request.pollId }
            val poll = polls.getOrNull(index) ?: return@onSocketRequest Reply.Rejected("unknown poll ${request.pollId}")
            val chosen = poll.options.getOrNull(request.optionIndex) ?: return@onSocketRequest Reply.Rejected("unknown option")
            if (poll.options.any { option -> option.votes.any { it.userId == peer.id } }) return@onSocketRequest Reply.Rejected("already voted")
            val options = poll.options.map {
                if (it !== chosen) it else PollOptionProto(it.text, it.votes + PollVoteProto(peer.id, peer.id), (it.count ?: 0) + 1)
            }
            PollProto(poll.pollId, poll.question, poll.anonymous, poll.hideVotes, poll.createdBy, options).also { polls[index] = it }
        }
        val event = PollEventMessage.ADAPTER.encode(PollEventMessage(updated))
        peer.room.joinedPeers().forEach { it.sendSocket(SocketEvent.Polls.UPDATE_POLL.id, event) }
        Reply.None
    }
    onSocketRequest(SocketEvent.Polls.GET_POLLS.id) { peer, _ ->
        val polls = synchronized(peer.room.features) { peer.room.features.polls.toList() }
        Reply.Answer(PollsListProto.ADAPTER.encode(PollsListProto(polls)))
    }
}

/**
 * Host controls: only a host may use them. A mute reaches the muted peers as the same message, a
 * pin is broadcast to the room, and a kicked peer gets the kick and is disconnected.
 */
private fun MeetingServer.registerHostControls() {
    fun host(peer: MeetingServer.Peer) = peer.joined && peer.id in peer.room.features.hosts

    onSocketRequest(SocketEvent.HostEvent.HOST_CONTROL_ALL_PEERS.id) { peer, message ->
        if (!host(peer)) return@onSocketRequest Reply.Rejected("not a host")
        val request = HostControlAllRequest.json.decode(message.payload!!.toByteArray())
        peer.room.others(peer).forEach { it.sendSocket(message.event, message.payload!!.toByteArray()) }
        // The muted peers' clients hear a mute on the room node.
        if (request.audioMute) peer.room.others(peer).forEach { it.sendRoomNode(roomMessage("websocket/mute-all", JSONObject())) }
        if (request.videoMute) peer.room.others(peer).forEach { it.sendRoomNode(roomMessage("websocket/mute-all-video", JSONObject())) }
        Reply.Answer(HostControlAllResponse.json.encode(HostControlAllResponse("success")))
    }
    onSocketRequest(SocketEvent.HostEvent.HOST_CONTROL_PEER.id) { peer, message ->
        if (!host(peer)) return@onSocketRequest Reply.Rejected("not a host")
        val request = HostControlPeerRequest.json.decode(message.payload!!.toByteArray())
        val target = peer.room.others(peer).firstOrNull { it.id == request.peerId } ?: return@onSocketRequest Reply.Rejected("unknown peer")
        target.sendSocket(message.event, message.payload!!.toByteArray())
        if (request.audioMute) target.sendRoomNode(roomMessage("websocket/disable-audio", JSONObject().put("peerId", target.id)))
        if (request.videoMute) target.sendRoomNode(roomMessage("websocket/disable-video", JSONObject().put("peerId", target.id)))
        Reply.Answer(HostControlPeerResponse.json.encode(HostControlPeerResponse("success")))
    }
    onSocketRequest(SocketEvent.HostEvent.GLOBAL_PIN_PEER.id) { peer, message ->
        if (!host(peer)) return@onSocketRequest Reply.Rejected("not a host")
        val request = PinPeerRequest.json.decode(message.payload!!.toByteArray())
        peer.room.features.pinnedPeerId = request.peerId.ifEmpty { null }
        peer.room.joinedPeers().forEach { it.sendPinned(peer.room.features.pinnedPeerId) }
        Reply.Answer(ByteArray(0))
    }
    fun kick(peer: MeetingServer.Peer, targets: List<MeetingServer.Peer>): Reply {
        if (!host(peer)) return Reply.Rejected("not a host")
        targets.forEach {
            it.sendSocket(SocketEvent.KickEvent.KICK.id, KickPeerRequest.json.encode(KickPeerRequest(listOf(it.id))))
            it.sendRoomNode(roomMessage("websocket/kicked", JSONObject().put("peerId", it.id)))
            it.socket?.close()
            it.roomNode?.disconnect(true)
        }
        return Reply.Answer(ByteArray(0))
    }
    onSocketRequest(SocketEvent.KickEvent.KICK.id) { peer, message ->
        val ids = KickPeerRequest.json.decode(message.payload!!.toByteArray()).peerIds
        kick(peer, peer.room.others(peer).filter { it.id in ids })
    }
    onSocketRequest(SocketEvent.KickEvent.KICK_ALL.id) { peer, _ -> kick(peer, peer.room.others(peer)) }
}
