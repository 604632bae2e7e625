// Part of the stand-in meeting server (MeetingServer.kt): what the meeting object's controllers
// ask of the socket service besides joining: the room's info (when it was created) and its live
// stream (start, stop, where it is broadcast). Each room's state is kept here.
package standin

import livestream.LiveStreamEvent
import socket.room.GetRoomInfoResponse
import socketservice.SocketEvent
import standin.MeetingServer.Reply
import java.util.Collections
import java.util.WeakHashMap

/** A room's own state: when it was first asked for, and its live stream's url while it is live. */
internal class RoomInfoState(val createdAt: Long) {
    var liveStreamUrl: String? = null
}

private val roomInfo = Collections.synchronizedMap(WeakHashMap<MeetingServer.Room, RoomInfoState>())

private val MeetingServer.Room.info: RoomInfoState
    get() = roomInfo.getOrPut(this) { RoomInfoState(System.currentTimeMillis() / 1000) }

internal fun MeetingServer.registerMeetingRequests() {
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
