package media

import livestream.LiveStreamEvent
import socketservice.SocketEvent
import socketservice.SocketService

/**
 * Starts and stops the room's live stream and asks where it is broadcast, over the socket
 * service; the room announces the change to every peer (STARTED, STOPPED).
 */
class MediaController(private val socketService: SocketService) {
    suspend fun startLiveStream() {
        socketService.requestResponse(SocketEvent.LiveStream.START.id, null)
            ?: throw Exception("live stream start refused")
    }

    suspend fun stopLiveStream() {
        socketService.requestResponse(SocketEvent.LiveStream.STOP.id, null)
            ?: throw Exception("live stream stop refused")
    }

    /** The live stream's url; the room refuses while it is not live. */
    suspend fun fetchLiveStreamUrl(): String? {
        val reply = socketService.requestResponse(SocketEvent.LiveStream.GET_URL.id, null)
            ?: throw Exception("the room is not live")
        return (LiveStreamEvent.decoder().decode(reply) as LiveStreamEvent).url()
    }
}
