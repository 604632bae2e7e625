// Part of the stand-in meeting server (MeetingServer.kt): what the meeting object's controllers
// ask of the socket service besides joining: the room's info (when it was created) and its live
// stream (start, stop, where it is broadcast). Each room's state is kept here. It also names the
// room's active speaker on the room node: the peer that last opened its microphone (created or
// resumed an unpaused audio producer) speaks until it pauses or closes that producer. A peer that
// a host kicked out, and its user, are refused when they try to join the room again. A recording
// of the room is started and stopped by the stand-in's own call (Room.record), and the room's
// peers are told.
package standin

import livestream.LiveStreamEvent
import media.edge.CloseProducerRequest
import protocol.KickPeerRequest
import media.edge.ProduceResponse
import media.edge.ProduceRequest
import media.edge.ToggleProducerRequest
import media.producer.ProducerKind
import org.json.JSONObject
import standin.MeetingServer.Companion.roomMessage
import socket.room.GetRoomInfoResponse
import socketservice.SocketEvent
import standin.MeetingServer.Reply
import java.util.Collections
import java.util.WeakHashMap

/** A room's own state: when it was first asked for, and its live stream's url while it is live. */
internal class RoomInfoState(val createdAt: Long) {
    var liveStreamUrl: String? = null
    var speaker: String? = null
    val kicked = mutableSetOf<String>()
    val microphones = mutableMapOf<String, String>()
    var recording = false
}

private val roomInfo = Collections.synchronizedMap(WeakHashMap<MeetingServer.Room, RoomInfoState>())

private val MeetingServer.Room.info: RoomInfoState
    get() = roomInfo.getOrPut(this) { RoomInfoState(System.currentTimeMillis() / 1000) }

internal fun MeetingServer.registerMeetingRequests() {
    registerActiveSpeaker()
    registerKickedPeers()
    onSocketRequest(SocketEvent.RoomEvent.GET_ROOM_INFO.id) { peer, _ ->
        if (!peer.joined) return@onSocketRequest Reply.Rejected("not joined")
        Reply.Answer(GetRoomInfoResponse.ADAPTER.encode(GetRoomInfoResponse(GetRoomInfoResponse.RoomInfo(peer.room.info.createdAt))))
    }
    // Starting a live stream gives it a url and tells every peer of the room, self included.
    onSocketRequest(SocketEvent.LiveStream.START.id) { peer, _ ->
        if (!peer.joined) return@onSocketRequest Reply.Rejected("not joined")
        val state = peer.room.info
        val url = synchronized(state) {
            if (state.liveStreamUrl != null) return@onSocketRequest Reply.Rejected("already live")
            "rtmp://127.0.0.1/live/${peer.room.id}".also { state.liveStreamUrl = it }
        }
        val event = LiveStreamEvent(url).encode()
        peer.room.peers.values.filter { it.joined }.forEach { it.sendSocket(SocketEvent.LiveStream.STARTED.id, event) }
        Reply.Answer(event)
    }
    onSocketRequest(SocketEvent.LiveStream.STOP.id) { peer, _ ->
        if (!peer.joined) return@onSocketRequest Reply.Rejected("not joined")
        val state = peer.room.info
        val url = synchronized(state) {
            state.liveStreamUrl.also { state.liveStreamUrl = null } ?: return@onSocketRequest Reply.Rejected("not live")
        }
        val event = LiveStreamEvent(url).encode()
        peer.room.peers.values.filter { it.joined }.forEach { it.sendSocket(SocketEvent.LiveStream.STOPPED.id, event) }
        Reply.Answer(event)
    }
    onSocketRequest(SocketEvent.LiveStream.GET_URL.id) { peer, _ ->
        val url = peer.room.info.liveStreamUrl ?: return@onSocketRequest Reply.Rejected("not live")
        Reply.Answer(LiveStreamEvent(url).encode())
    }
}

/**
 * Starts (or, with false, stops) recording the room, as a server console does: every joined peer
 * is told on the room node, and so is each peer that joins while it records.
 */
fun MeetingServer.Room.record(on: Boolean) {
    synchronized(info) {
        if (info.recording == on) return
        info.recording = on
    }
    peers.values.filter { it.joined }.forEach { it.sendRecording(on) }
}

internal val MeetingServer.Room.recording: Boolean get() = synchronized(info) { info.recording }

internal fun MeetingServer.Peer.sendRecording(on: Boolean) =
    sendRoomNode(roomMessage(if (on) "websocket/recording-started" else "websocket/recording-stopped", JSONObject()))

/** Tells the room's joined peers who speaks now, or that nobody does. */
private fun MeetingServer.Room.announceSpeaker(speaker: String?) {
    val message = if (speaker != null) roomMessage("websocket/active-speaker", JSONObject().put("peerId", speaker))
    else roomMessage("websocket/no-active-speaker", JSONObject())
    peers.values.filter { it.joined }.forEach { it.sendRoomNode(message) }
}

/** Follows each peer's microphone through the SFU's producer requests, which keep doing their own work. */
internal fun MeetingServer.registerActiveSpeaker() {
    fun MeetingServer.Peer.microphone(open: Boolean) {
        val state = room.info
        val changed = synchronized(state) {
            when {
                open && state.speaker != id -> true.also { state.speaker = id }
                !open && state.speaker == id -> true.also { state.speaker = null }
                else -> false
            }
        }
        if (changed) room.announceSpeaker(if (open) id else null)
    }
    val produce = socketHandler(SocketEvent.Event.PRODUCE.id) ?: return
    onSocketRequest(SocketEvent.Event.PRODUCE.id) { peer, message ->
        produce(peer, message).also { reply ->
            val request = runCatching { ProduceRequest.ADAPTER.decode(message.payload!!) }.getOrNull()
            if (reply is Reply.Answer && request != null && request.kind == ProducerKind.AUDIO && !request.screenShare) {
                val producerId = ProduceResponse.ADAPTER.decode(reply.value as ByteArray).producerId
                synchronized(peer.room.info) { peer.room.info.microphones[producerId] = peer.id }
                if (!request.paused) peer.microphone(true)
            }
        }
    }
    val toggle = socketHandler(SocketEvent.Event.TOGGLE_PRODUCER.id) ?: return
    onSocketRequest(SocketEvent.Event.TOGGLE_PRODUCER.id) { peer, message ->
        toggle(peer, message).also {
            val request = ToggleProducerRequest.ADAPTER.decode(message.payload!!)
            if (synchronized(peer.room.info) { peer.room.info.microphones[request.producerId] } == peer.id) peer.microphone(!request.pause)
        }
    }
    val close = socketHandler(SocketEvent.Event.CLOSE_PRODUCER.id) ?: return
    onSocketRequest(SocketEvent.Event.CLOSE_PRODUCER.id) { peer, message ->
        close(peer, message).also {
            val request = CloseProducerRequest.ADAPTER.decode(message.payload!!)
            if (synchronized(peer.room.info) { peer.room.info.microphones.remove(request.producer_id) } == peer.id) peer.microphone(false)
        }
    }
}

/** Remembers that a host kicked the peer and its user out (the room node's kicks), so that their next join is refused. */
internal fun MeetingServer.Peer.recordKick() = synchronized(room.info) { room.info.kicked += listOf(id, userId) }

/** Remembers the peers a host kicked (KICK, KICK_ALL) and their users, and refuses their next join (JOIN_ROOM). */
private fun MeetingServer.registerKickedPeers() {
    val kick = socketHandler(SocketEvent.KickEvent.KICK.id) ?: return
    onSocketRequest(SocketEvent.KickEvent.KICK.id) { peer, message ->
        // The kicked peers' users are read before the kick closes their connections.
        val users = KickPeerRequest.json.decode(message.payload!!.toByteArray()).peerIds.flatMap { listOf(it, peer.room.peers[it]?.userId ?: it) }
        kick(peer, message).also { reply ->
            if (reply is Reply.Answer) synchronized(peer.room.info) { peer.room.info.kicked += users }
        }
    }
    val kickAll = socketHandler(SocketEvent.KickEvent.KICK_ALL.id) ?: return
    onSocketRequest(SocketEvent.KickEvent.KICK_ALL.id) { peer, message ->
        val others = peer.room.others(peer).flatMap { listOf(it.id, it.userId) }
        kickAll(peer, message).also { reply ->
            if (reply is Reply.Answer) synchronized(peer.room.info) { peer.room.info.kicked += others }
        }
    }
    val join = socketHandler(SocketEvent.RoomEvent.JOIN_ROOM.id) ?: return
    onSocketRequest(SocketEvent.RoomEvent.JOIN_ROOM.id) { peer, message ->
        if (synchronized(peer.room.info) { peer.id in peer.room.info.kicked || peer.userId in peer.room.info.kicked }) Reply.Rejected("kicked out of the room")
        else join(peer, message)
    }
}
