package protocol

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** The socket service's kick request (socketservice.SocketEvent.KickEvent.KICK): the peers to remove. */
@Serializable
data class KickPeerRequest(val peerIds: List<String>) {
    companion object json {
        fun encode(msg: KickPeerRequest): ByteArray = Json.encodeToString(serializer(), msg).encodeToByteArray()

        fun decode(bytes: ByteArray): KickPeerRequest = Json.decodeFromString(serializer(), bytes.decodeToString())
    }
}
