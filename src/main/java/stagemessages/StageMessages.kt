package stagemessages

import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import socketproto.MessageAdapter

// The socket service's stage messages (socketservice.SocketEvent.Stage), Wire-encoded; field
// numbers are the project's own.

/** A peer's request to join the stage. */
class StageRequest(val peerId: String, val userId: String = "", val displayName: String = "") {
    companion object {
        @JvmField
        val ADAPTER = object : MessageAdapter<StageRequest>(StageRequest::class) {
            override fun write(writer: ProtoWriter, value: StageRequest) {
                STRING.encodeWithTag(writer, 1, value.peerId)
                STRING.encodeWithTag(writer, 2, value.userId)
                STRING.encodeWithTag(writer, 3, value.displayName)
            }

            override fun decode(reader: ProtoReader): StageRequest {
                val fields = arrayOf("", "", "")
                reader.forEachTag { tag -> if (tag in 1..3) fields[tag - 1] = STRING.decode(reader) else reader.readUnknownField(tag) }
                return StageRequest(fields[0], fields[1], fields[2])
            }
        }
    }
}

/** The pending stage requests (GET_STAGE_REQUESTS). */
class GetStageRequestsResponse(val requests: List<StageRequest>) {
    fun encode(): ByteArray = ADAPTER.encode(this)

    companion object {
        @JvmField
        val ADAPTER = object : MessageAdapter<GetStageRequestsResponse>(GetStageRequestsResponse::class) {
            override fun write(writer: ProtoWriter, value: GetStageRequestsResponse) {
                StageRequest.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.requests)
            }

            override fun decode(reader: ProtoReader): GetStageRequestsResponse {
                val requests = mutableListOf<StageRequest>()
                reader.forEachTag { tag -> if (tag == 1) requests += StageRequest.ADAPTER.decode(reader) else reader.readUnknownField(tag) }
                return GetStageRequestsResponse(requests)
            }
        }

        fun parser(): MessageAdapter<GetStageRequestsResponse> = ADAPTER
    }
}

/** The peers on the stage (GET_STAGE_PEERS). */
class GetStagePeersResponse(val peerIds: List<String> = emptyList()) {
    fun encode(): ByteArray = ADAPTER.encode(this)

    override fun toString() = "GetStagePeersResponse(peerIds=$peerIds)"

    companion object {
        @JvmField
        val ADAPTER = peerIdsAdapter(GetStagePeersResponse::class, ::GetStagePeersResponse) { it.peerIds }

        fun parser(): MessageAdapter<GetStagePeersResponse> = ADAPTER
    }
}

/** The host grants the stage to these user ids. */
class GrantStageRequest(val userIds: List<String>) {
    fun encode(): ByteArray = ADAPTER.encode(this)

    companion object {
        @JvmField
        val ADAPTER = peerIdsAdapter(GrantStageRequest::class, ::GrantStageRequest) { it.userIds }
    }
}

/** The host denies the stage to these user ids. */
class DenyStageRequest(val userIds: List<String>) {
    fun encode(): ByteArray = ADAPTER.encode(this)

    companion object {
        @JvmField
        val ADAPTER = peerIdsAdapter(DenyStageRequest::class, ::DenyStageRequest) { it.userIds }
    }
}

/** These user ids leave the stage (a peer itself, or peers the host removes). */
class LeaveStageRequest(val userIds: List<String>) {
    fun encode(): ByteArray = ADAPTER.encode(this)

    companion object {
        @JvmField
        val ADAPTER = peerIdsAdapter(LeaveStageRequest::class, ::LeaveStageRequest) { it.userIds }
    }
}

/** The adapter of a message whose one field (1) is a list of ids. */
private fun <M : Any> peerIdsAdapter(type: kotlin.reflect.KClass<M>, create: (List<String>) -> M, ids: (M) -> List<String>) =
    object : MessageAdapter<M>(type) {
        override fun write(writer: ProtoWriter, value: M) = STRING.asRepeated().encodeWithTag(writer, 1, ids(value))

        override fun decode(reader: ProtoReader): M {
            val list = mutableListOf<String>()
            reader.forEachTag { tag -> if (tag == 1) list += STRING.decode(reader) else reader.readUnknownField(tag) }
            return create(list)
        }
    }
