/*
 * Encodes and decodes the join request as a proto3 Wire message. Tag 1 holds a nested RoomInfo,
 * written only when room is non-null, and tag 2 holds the token, written only when it is
 * non-empty. Any unknown fields follow. decode reads the same tags back and leaves the defaults in
 * place for missing ones.
 */
package room

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.Syntax
import okio.ByteString

/**
 * The JOIN_ROOM request of the socket service: the room to join and the token that admits the
 * peer.
 */
class JoinRoomMessage(
    val room: RoomInfo? = null,
    val token: String = "",
    unknownFields: ByteString = ByteString.EMPTY
) : Message<JoinRoomMessage, Nothing>(adapter, unknownFields) {

    /**
     * Always throws, so requests are built only through the constructor.
     */
    override fun newBuilder(): Nothing = throw AssertionError("Builders are not available for JoinRoomMessage")

    companion object {
        val adapter: ProtoAdapter<JoinRoomMessage> = object : ProtoAdapter<JoinRoomMessage>(
            FieldEncoding.LENGTH_DELIMITED,
            JoinRoomMessage::class,
            "type.googleapis.com/room.JoinRoomMessage",
            Syntax.PROTO_3,
            null,
            "room/room.proto"
        ) {
            // Sizes must match encode: room costs its tag plus its length-prefixed body, and an
            // empty token costs nothing.
            override fun encodedSize(value: JoinRoomMessage): Int = value.unknownFields.size +
                (value.room?.let { RoomInfo.ADAPTER.encodedSizeWithTag(1, it) } ?: 0) +
                (if (value.token != "") STRING.encodedSizeWithTag(2, value.token) else 0)

            override fun encode(writer: ProtoWriter, value: JoinRoomMessage) {
                value.room?.let { RoomInfo.ADAPTER.encodeWithTag(writer, 1, it) }
                // An empty token is left out, and it reads back as "" because the decoder starts
                // from that default.
                if (value.token != "") STRING.encodeWithTag(writer, 2, value.token)
                writer.writeBytes(value.unknownFields)
            }

            override fun decode(reader: ProtoReader): JoinRoomMessage {
                var room: RoomInfo? = null
                var token = ""
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        // A later tag 1 replaces an earlier room as a whole; its nested fields are
                        // not merged.
                        1 -> room = RoomInfo.ADAPTER.decode(reader)
                        2 -> token = STRING.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return JoinRoomMessage(room, token, unknownFields)
            }

            // Keeps the token exactly as it is and redacts only the nested room.
            override fun redact(value: JoinRoomMessage): JoinRoomMessage =
                JoinRoomMessage(value.room?.let { RoomInfo.ADAPTER.redact(it) }, value.token)
        }
    }
}
