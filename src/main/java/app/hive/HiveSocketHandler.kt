/*
 * Declares self's join of the hive room node and the broadcasts it hears, all over the socket
 * service, as suspend send and fetch calls plus one subscription.
 */
package app.hive

import media.edge.PeerJoinCompleteResponse
import media.edge.PeerJoinRequest
import socketservice.SocketMessageListener

/** The hive room node's join and broadcasts, over the socket service. */
interface HiveSocketHandler {
    suspend fun getJoinCompleteResponse(): PeerJoinCompleteResponse?

    suspend fun sendJoinRoomRequest(request: PeerJoinRequest)

    /**
     * Takes a listener for each of the nine broadcast kinds at once, so every handler is
     * registered in a single call.
     */
    fun subscribeToBroadcasts(
        onPeerJoinedBroadcast: SocketMessageListener,
        onPeerProducerCreateBroadcast: SocketMessageListener,
        onPeerProducerToggleBroadcast: SocketMessageListener,
        onSelectedPeer: SocketMessageListener,
        onSelectedPeerDiff: SocketMessageListener,
        onPeerLeaveBroadcast: SocketMessageListener,
        onPeerProducerCloseBroadcast: SocketMessageListener,
        onGlobalPeerPinBroadcast: SocketMessageListener,
        onBroadcastMessage: SocketMessageListener,
    )
}
