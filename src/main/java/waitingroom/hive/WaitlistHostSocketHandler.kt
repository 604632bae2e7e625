/*
 * Bridges the socket service to the host's waiting-room logic. events() turns list-updated and
 * peer-removed messages into a Flow of WaitlistEvent while the flow is collected. The three
 * requests share one helper that sends peer ids as a JSON array and maps the reply to a
 * RoomResult.
 */
package waitingroom.hive

import common.RoomResult
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import socketservice.SocketEvent.WaitingRoomMessage
import socketservice.SocketMessageListener
import socketservice.SocketService

/**
 * The host's side of the waiting room over the socket service: the waiting list and its changes,
 * and accepting or rejecting waitlisted peers by id. Lists and ids travel as JSON.
 */
class WaitlistHostSocketHandler(private val socketService: SocketService) {
    private val list = ListSerializer(WaitlistEntry.serializer())
    private val ids = ListSerializer(String.serializer())

    fun events(): Flow<WaitlistEvent> = callbackFlow {
        val listener = object : SocketMessageListener {
            override fun onMessage(event: Int, id: String, payload: ByteArray?) {
                // A message with no payload is skipped.
                val text = payload?.decodeToString() ?: return
                when (event) {
                    WaitingRoomMessage.WAITING_ROOM_LIST_UPDATED.id -> trySend(WaitlistEvent.Update(Json.decodeFromString(list, text)))
                    // The removed peer's id is the payload text as is, not JSON.
                    WaitingRoomMessage.WAITING_ROOM_PEER_REMOVED.id -> trySend(WaitlistEvent.Removed(text))
                }
            }
        }
        // One listener serves both events, and the when above tells them apart by id. Both
        // registrations are undone when the flow closes.
        socketService.addMessageListener(WaitingRoomMessage.WAITING_ROOM_LIST_UPDATED.id, listener)
        socketService.addMessageListener(WaitingRoomMessage.WAITING_ROOM_PEER_REMOVED.id, listener)
        awaitClose {
            socketService.removeMessageListener(WaitingRoomMessage.WAITING_ROOM_LIST_UPDATED.id, listener)
            socketService.removeMessageListener(WaitingRoomMessage.WAITING_ROOM_PEER_REMOVED.id, listener)
        }
    }

    /**
     * Nothing is sent, and the reply is decoded as a JSON list of entries.
     */
    suspend fun fetchWaitlist(): RoomResult<List<WaitlistEntry>, Exception> =
        request(WaitingRoomMessage.GET_WAITING_ROOM_REQUESTS, null) { Json.decodeFromString(list, it.decodeToString()) }

    /**
     * Ids go out as a JSON array such as ["a","b"]; only whether a reply came back matters.
     */
    suspend fun acceptRequests(peerIds: List<String>): RoomResult<Unit, Exception> =
        request(WaitingRoomMessage.ACCEPT_WAITING_ROOM_REQUESTS, peerIds) {}

    suspend fun rejectRequests(peerIds: List<String>): RoomResult<Unit, Exception> =
        request(WaitingRoomMessage.REJECT_WAITING_ROOM_REQUESTS, peerIds) {}

    /** A refused request or an empty reply is a failure. */
    private suspend fun <T> request(event: WaitingRoomMessage, peerIds: List<String>?, read: (ByteArray) -> T): RoomResult<T, Exception> =
        try {
            val reply = socketService.request(event.id, peerIds?.let { Json.encodeToString(ids, it).encodeToByteArray() })
            // No reply counts as a refusal, and the event is named in the message.
            if (reply == null) RoomResult.Failure(IllegalStateException("$event refused")) else RoomResult.Success(read(reply))
        } catch (e: Exception) {
            // Any exception from encoding, sending or read, such as a decoding error, becomes a
            // Failure instead of being thrown.
            RoomResult.Failure(e)
        }
}
