/*
 * Wraps one repeated participant field at tag 1 as a Wire message. encode writes each participant
 * through ChatChannelParticipant.ADAPTER in list order, and decode appends each tag-1 entry in the
 * order read. Unknown tags are kept as bytes and written back after the participants.
 */
package proto

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.internal.immutableCopyOf
import okio.ByteString

/**
 * The answer to GET_ALL_ADDED_PARTICIPANTS: every participant of the chat channel, in wire order.
 */
class ChatChannelResponse(
    participants: List<ChatChannelParticipant> = emptyList(),
    unknownFields: ByteString = ByteString.EMPTY
) : Message<ChatChannelResponse, Nothing>(ADAPTER, unknownFields) {
    /**
     * immutableCopyOf stores an unmodifiable copy, so later changes to the caller's list do not
     * reach the message.
     */
    val participants: List<ChatChannelParticipant> = immutableCopyOf("participants", participants)

    /**
     * Always throws, so responses are built only through the constructor.
     */
    override fun newBuilder(): Nothing = throw AssertionError("Builders are not available for ChatChannelResponse")

    companion object {
        val ADAPTER: ProtoAdapter<ChatChannelResponse> = object : ProtoAdapter<ChatChannelResponse>(
            FieldEncoding.LENGTH_DELIMITED,
            ChatChannelResponse::class,
            "type.googleapis.com/proto.ChatChannelResponse",
            Syntax.PROTO_3,
            null,
            "proto/chat.proto"
        ) {
            // Each participant costs its tag, a length prefix and its body. An empty list adds
            // nothing beyond the unknown fields.
            override fun encodedSize(value: ChatChannelResponse): Int = value.unknownFields.size +
                ChatChannelParticipant.ADAPTER.asRepeated().encodedSizeWithTag(1, value.participants)

            override fun encode(writer: ProtoWriter, value: ChatChannelResponse) {
                ChatChannelParticipant.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.participants)
                writer.writeBytes(value.unknownFields)
            }

            override fun decode(reader: ProtoReader): ChatChannelResponse {
                val participants = mutableListOf<ChatChannelParticipant>()
                // Each tag-1 occurrence becomes one participant, so three tag-1 entries give a
                // list of three in wire order.
                val unknownFields = reader.forEachTag { tag ->
                    if (tag == 1) participants.add(ChatChannelParticipant.ADAPTER.decode(reader)) else reader.readUnknownField(tag)
                }
                return ChatChannelResponse(participants, unknownFields)
            }

            // Redacts each participant in turn and leaves out this message's own unknown fields.
            override fun redact(value: ChatChannelResponse): ChatChannelResponse =
                ChatChannelResponse(value.participants.map { ChatChannelParticipant.ADAPTER.redact(it) })
        }
    }
}
