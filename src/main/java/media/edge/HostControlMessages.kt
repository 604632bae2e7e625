/*
 * Turns each host-control message into UTF-8 JSON bytes, and back, with the default kotlinx Json,
 * through the companion named json. The property names become the JSON keys. No property has a
 * default value, so every field must be present when decoding.
 */
package media.edge

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

// The socket service's host-control messages (socketservice.SocketEvent.HostEvent), each with a
// companion json that encodes it to, and decodes it from, the message's bytes.

@Serializable
data class HostControlAllRequest(val videoMute: Boolean, val audioMute: Boolean, val muteAllPeers: Boolean) {
    companion object json {
        /**
         * For example, HostControlAllRequest(true, false, false) encodes as
         * {"videoMute":true,"audioMute":false,"muteAllPeers":false}.
         */
        fun encode(msg: HostControlAllRequest): ByteArray = Json.encodeToString(serializer(), msg).encodeToByteArray()

        /**
         * Throws on malformed JSON, on a missing field, or on a key the class lacks, since the
         * default Json rejects unknown keys.
         */
        fun decode(bytes: ByteArray): HostControlAllRequest = Json.decodeFromString(serializer(), bytes.decodeToString())
    }
}

@Serializable
data class HostControlAllResponse(val status: String) {
    companion object json {
        fun encode(msg: HostControlAllResponse): ByteArray = Json.encodeToString(serializer(), msg).encodeToByteArray()

        fun decode(bytes: ByteArray): HostControlAllResponse = Json.decodeFromString(serializer(), bytes.decodeToString())
    }
}

@Serializable
data class HostControlPeerRequest(val peerId: String, val videoMute: Boolean, val audioMute: Boolean, val mutePeer: Boolean) {
    companion object json {
        fun encode(msg: HostControlPeerRequest): ByteArray = Json.encodeToString(serializer(), msg).encodeToByteArray()

        fun decode(bytes: ByteArray): HostControlPeerRequest = Json.decodeFromString(serializer(), bytes.decodeToString())
    }
}

@Serializable
data class HostControlPeerResponse(val status: String) {
    companion object json {
        fun encode(msg: HostControlPeerResponse): ByteArray = Json.encodeToString(serializer(), msg).encodeToByteArray()

        fun decode(bytes: ByteArray): HostControlPeerResponse = Json.decodeFromString(serializer(), bytes.decodeToString())
    }
}

/** An empty peerId unpins. */
@Serializable
data class PinPeerRequest(val peerId: String) {
    companion object json {
        /**
         * An unpin is sent as {"peerId":""}.
         */
        fun encode(msg: PinPeerRequest): ByteArray = Json.encodeToString(serializer(), msg).encodeToByteArray()

        fun decode(bytes: ByteArray): PinPeerRequest = Json.decodeFromString(serializer(), bytes.decodeToString())
    }
}
