package room

import app.roomsocket.RoomStageState
import stagemessages.GetStagePeersResponse
import stagemessages.GetStageRequestsResponse

import app.hive2.StageStatus
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import proto.ChatChannelParticipant
import proto.PeerInfoResponse
import socketservice.SocketEvent
import socketservice.SocketMessageListener
import socketservice.SocketService

/**
 * Turns the room's socket-service messages into room events, and asks the room about one peer.
 */
class RoomSocketHandler(private val socketService: SocketService) {
    private val _events = MutableSharedFlow<RoomEvent>(extraBufferCapacity = 64)
    val events: SharedFlow<RoomEvent> = _events

    init {
        socketService.addMessageListener(SocketEvent.RoomEvent.PEER_JOINED_BROADCAST.id, object : SocketMessageListener {
            override fun onMessage(event: Int, id: String, payload: ByteArray?) {
                val peer = payload?.let { runCatching { PeerInfoResponse.ADAPTER.decode(it).peer }.getOrNull() } ?: return
                _events.tryEmit(RoomEvent.JoinedEvent(toRoomPeer(peer)))
            }
        })
    }

    /** The peer as the room knows it, or null when the room does not know it or does not answer. */
    suspend fun getPeerInfo(peerId: String): RoomPeer? {
        val data = socketService.requestResponse(SocketEvent.RoomEvent.GET_PEER_INFO.id, peerId.encodeToByteArray()) ?: return null
        return PeerInfoResponse.ADAPTER.decode(data).peer?.let(::toRoomPeer)
    }

    /**
     * Who is on the stage and who asks for it, as the room's stage requests answer; a request the
     * room refuses (only hosts see the pending requests) leaves that set empty.
     */
    suspend fun getRoomStageState(): RoomStageState {
        val onStage = runCatching { socketService.requestResponse(SocketEvent.Stage.GET_STAGE_PEERS.id, null) }.getOrNull()
            ?.let { GetStagePeersResponse.ADAPTER.decode(it).peerIds.toSet() } ?: emptySet()
        val requested = runCatching { socketService.requestResponse(SocketEvent.Stage.GET_STAGE_REQUESTS.id, null) }.getOrNull()
            ?.let { bytes -> GetStageRequestsResponse.ADAPTER.decode(bytes).requests.map { it.userId }.toSet() } ?: emptySet()
        return RoomStageState(onStage, emptySet(), requested)
    }

    private fun toRoomPeer(peer: ChatChannelParticipant): RoomPeer =
        RoomPeer(peer.id, StageStatus.entries.firstOrNull { it.toString() == peer.stageStatus })
}
