/*
 * Wire protobuf adapter for a participant with five string fields. encodedSize and encode walk the
 * fields in tag order 1 to 5 and skip empty strings, since empty is the proto3 default. They then
 * append any unknown fields kept from decoding. decode fills the same five slots by tag. The
 * constructor defaults equal what a missing field decodes to, so a value with empty fields
 * round-trips unchanged.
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
 * One participant of a chat channel, as the socket service sends it in a ChatChannelResponse.
 * Also the peer of a PeerInfoResponse, where stage_status carries the peer's stage status name.
 */
class ChatChannelParticipant(
    val id: String = "",
    val userId: String = "",
    val displayName: String = "",
    val picture: String = "",
    val stageStatus: String = "",
    unknownFields: ByteString = ByteString.EMPTY
) : Message<ChatChannelParticipant, Nothing>(ADAPTER, unknownFields) {

    /**
     * Always throws, so instances are built only through the constructor.
     */
    override fun newBuilder(): Nothing = throw AssertionError("Builders are not available for ChatChannelParticipant")

    companion object {
        val ADAPTER: ProtoAdapter<ChatChannelParticipant> = object : ProtoAdapter<ChatChannelParticipant>(
            FieldEncoding.LENGTH_DELIMITED,
            ChatChannelParticipant::class,
            "type.googleapis.com/proto.ChatChannelParticipant",
            Syntax.PROTO_3,
            null,
            "proto/chat.proto"
        ) {
            // List order fixes each tag: index i is written as tag i + 1, so id is tag 1 and
            // stageStatus is tag 5. Reordering this list changes the wire format.
            private fun fields(value: ChatChannelParticipant) =
                listOf(value.id, value.userId, value.displayName, value.picture, value.stageStatus)

            // Must agree with encode field for field. For example, an empty displayName adds 0
            // bytes here and is skipped there.
            override fun encodedSize(value: ChatChannelParticipant): Int =
                value.unknownFields.size + fields(value).withIndex().sumOf { (i, field) ->
                    if (field != "") STRING.encodedSizeWithTag(i + 1, field) else 0
                }

            override fun encode(writer: ProtoWriter, value: ChatChannelParticipant) {
                fields(value).forEachIndexed { i, field -> if (field != "") STRING.encodeWithTag(writer, i + 1, field) }
                writer.writeBytes(value.unknownFields)
            }

            override fun decode(reader: ProtoReader): ChatChannelParticipant {
                // Slots start empty, so a field absent on the wire stays "". A repeated tag keeps
                // the last value read.
                val fields = Array(5) { "" }
                val unknownFields = reader.forEachTag { tag ->
                    if (tag in 1..5) fields[tag - 1] = STRING.decode(reader) else reader.readUnknownField(tag)
                }
                return ChatChannelParticipant(fields[0], fields[1], fields[2], fields[3], fields[4], unknownFields)
            }

            // Copies all five values and leaves out only the unknown fields.
            override fun redact(value: ChatChannelParticipant): ChatChannelParticipant =
                ChatChannelParticipant(value.id, value.userId, value.displayName, value.picture, value.stageStatus)
        }
    }
}
