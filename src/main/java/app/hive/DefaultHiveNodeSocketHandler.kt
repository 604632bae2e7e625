/*
 * Carries a peer's room-join handshake and room-event subscriptions over a socket service,
 * encoding each outgoing message to bytes with its type's ADAPTER. sendJoinRoomRequest emits a
 * join without waiting for a reply, while getJoinCompleteResponse makes a request-reply call and
 * decodes the answer. subscribeToBroadcasts binds nine caller-supplied listeners to their event
 * ids, so incoming events go straight to the caller. Send errors propagate, but join-complete
 * errors come back as null.
 */
package app.hive

import kotlinx.serialization.json.Json
import socketservice.SocketMessageListener
import socketservice.SocketService
import socketservice.SocketEvent
import media.edge.PeerJoinRequest
import media.edge.PeerJoinCompleteResponse
import media.edge.PeerJoinCompleteRequest
import observability.Logger
import app.files.PlatformUtils

class DefaultHiveNodeSocketHandler(
    private val socketService: SocketService,
    private val json: Json,
    private val timeProvider: PlatformUtils,
) : HiveSocketHandler {

    override suspend fun sendJoinRoomRequest(request: PeerJoinRequest) {
        // Failures are logged and thrown on, so the caller learns that the join was not sent.
        try {
            // emit sends the encoded bytes and does not await any reply, unlike the request call
            // in getJoinCompleteResponse.
            socketService.emit(
                SocketEvent.RoomEvent.JOIN_ROOM.id,
                PeerJoinRequest.ADAPTER.encode(request)
            )
        } catch (e: Exception) {
            Logger.error("HiveSocketHandler: Error on join room: ${e.message}")
            throw e
        }
    }

    override fun subscribeToBroadcasts(
        onPeerJoinedBroadcast: SocketMessageListener,
        onPeerProducerCreateBroadcast: SocketMessageListener,
        onPeerProducerToggleBroadcast: SocketMessageListener,
        onSelectedPeer: SocketMessageListener,
        onSelectedPeerDiff: SocketMessageListener,
        onPeerLeaveBroadcast: SocketMessageListener,
        onPeerProducerCloseBroadcast: SocketMessageListener,
        onGlobalPeerPinBroadcast: SocketMessageListener,
        onBroadcastMessage: SocketMessageListener,
    ) {
        // Each call binds one listener to one event id, and nothing here removes earlier bindings,
        // so calling this method twice gives socketService a second set for the same ids.
        socketService.addListener(
            SocketEvent.RoomEvent.PEER_JOINED_BROADCAST.id,
            onPeerJoinedBroadcast
        )
        socketService.addListener(
            SocketEvent.RoomEvent.PEER_PRODUCER_CREATE_BROADCAST.id,
            onPeerProducerCreateBroadcast
        )
        socketService.addListener(
            SocketEvent.RoomEvent.PEER_PRODUCER_TOGGLE_BROADCAST.id,
            onPeerProducerToggleBroadcast
        )
        socketService.addListener(
            SocketEvent.RoomEvent.SELECTED_PEER.id,
            onSelectedPeer
        )
        socketService.addListener(
            SocketEvent.RoomEvent.SELECTED_PEER_DIFF.id,
            onSelectedPeerDiff
        )
        socketService.addListener(
            SocketEvent.RoomEvent.PEER_LEAVE_BROADCAST.id,
            onPeerLeaveBroadcast
        )
        socketService.addListener(
            SocketEvent.RoomEvent.PEER_PRODUCER_CLOSE_BROADCAST.id,
            onPeerProducerCloseBroadcast
        )
        socketService.addListener(
            SocketEvent.RoomEvent.GLOBAL_PEER_PIN_BROADCAST.id,
            onGlobalPeerPinBroadcast
        )
        // This listener is keyed under BroadcastEvent, while the other eight use RoomEvent ids.
        socketService.addListener(
            SocketEvent.BroadcastEvent.BROADCAST_MESSAGE.id,
            onBroadcastMessage
        )
    }

    override suspend fun getJoinCompleteResponse(): PeerJoinCompleteResponse? {
        return try {
            // The request body is a default, empty PeerJoinCompleteRequest; only the event id carries
            // meaning.
            val bytes = socketService.request(
                SocketEvent.RoomEvent.SELF_JOIN_COMPLETE.id,
                PeerJoinCompleteRequest.ADAPTER.encode(PeerJoinCompleteRequest())
            )

            // A null reply makes the !! throw, and the catch below turns that into a null return,
            // just as it does for a failed request or decode.
            PeerJoinCompleteResponse.ADAPTER.decode(bytes!!)
        } catch (e: Exception) {
            Logger.error("HiveSocketHandler: Error on complete join room: ${e.message}")

            // Callers therefore cannot tell a missing reply from a failed request, because both
            // arrive as null.
            null

        }
    }
}
