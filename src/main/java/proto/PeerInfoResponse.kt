/*
 * Wire adapter for a message holding one optional nested participant at tag 1. A null peer writes
 * nothing, adds 0 to the size and decodes back to null. A present peer is written as a
 * length-delimited ChatChannelParticipant. Unknown tags are kept and written after the peer.
 */
package proto

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.Syntax
import okio.ByteString

/**
 * One peer of the room: the answer to GET_PEER_INFO and the payload of JOIN_ROOM and
 * PEER_JOINED_BROADCAST. peer is null when the room does not know the peer.
 */
class PeerInfoResponse(
    val peer: ChatChannelParticipant? = null,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<PeerInfoResponse, Nothing>(ADAPTER, unknownFields) {

    /**
     * Always throws, so responses are built only through the constructor.
     */
    override fun newBuilder(): Nothing = throw AssertionError("Builders are not available for PeerInfoResponse")

    companion object {
        val ADAPTER: ProtoAdapter<PeerInfoResponse> = object : ProtoAdapter<PeerInfoResponse>(
            FieldEncoding.LENGTH_DELIMITED,
            PeerInfoResponse::class,
            "type.googleapis.com/proto.PeerInfoResponse",
            Syntax.PROTO_3,
            null,
            "proto/room.proto"
        ) {
            override fun encodedSize(value: PeerInfoResponse): Int = value.unknownFields.size +
                (value.peer?.let { ChatChannelParticipant.ADAPTER.encodedSizeWithTag(1, it) } ?: 0)

            override fun encode(writer: ProtoWriter, value: PeerInfoResponse) {
                value.peer?.let { ChatChannelParticipant.ADAPTER.encodeWithTag(writer, 1, it) }
                writer.writeBytes(value.unknownFields)
            }

            override fun decode(reader: ProtoReader): PeerInfoResponse {
                var peer: ChatChannelParticipant? = null
                val unknownFields = reader.forEachTag { tag ->
                    if (tag == 1) peer = ChatChannelParticipant.ADAPTER.decode(reader) else reader.readUnknownField(tag)
                }
                return PeerInfoResponse(peer, unknownFields)
            }

            // Keeps a null peer null; otherwise it redacts the peer, so unknown fields are dropped
            // at both levels.
            override fun redact(value: PeerInfoResponse): PeerInfoResponse =
                PeerInfoResponse(value.peer?.let { ChatChannelParticipant.ADAPTER.redact(it) })
        }
    }
}
