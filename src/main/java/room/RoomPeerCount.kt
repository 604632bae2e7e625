/*
 * Carries one unsigned 64-bit count at tag 1 as a Wire message. Zero is the proto3 default and is
 * not written, so an empty payload decodes as 0. Unknown tags are kept and written back after the
 * count. count() is the only way to read the private value.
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
 * The payload of ROOM_PEER_COUNT: how many peers watch the room.
 */
class RoomPeerCount(
    private val count: Long = 0L,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<RoomPeerCount, Nothing>(ADAPTER, unknownFields) {

    fun count(): Long = count

    override fun newBuilder(): Nothing = throw AssertionError("Builders are not available for RoomPeerCount")

    companion object {
        val ADAPTER: ProtoAdapter<RoomPeerCount> = object : ProtoAdapter<RoomPeerCount>(
            FieldEncoding.LENGTH_DELIMITED,
            RoomPeerCount::class,
            "type.googleapis.com/room.RoomPeerCount",
            Syntax.PROTO_3,
            null,
            "room/room.proto"
        ) {
            // Must match encode: the size is zero for a count of 0, otherwise the tag plus the
            // varint.
            override fun encodedSize(value: RoomPeerCount): Int = value.unknownFields.size +
                (if (value.count != 0L) UINT64.encodedSizeWithTag(1, value.count) else 0)

            override fun encode(writer: ProtoWriter, value: RoomPeerCount) {
                // UINT64 writes the Long's bits as an unsigned varint. A wire value above
                // Long.MAX_VALUE therefore decodes here as a negative Long.
                if (value.count != 0L) UINT64.encodeWithTag(writer, 1, value.count)
                writer.writeBytes(value.unknownFields)
            }

            override fun decode(reader: ProtoReader): RoomPeerCount {
                var count = 0L
                val unknownFields = reader.forEachTag { tag ->
                    if (tag == 1) count = UINT64.decode(reader) else reader.readUnknownField(tag)
                }
                return RoomPeerCount(count, unknownFields)
            }

            override fun redact(value: RoomPeerCount): RoomPeerCount = RoomPeerCount(value.count)
        }

        // Returns the same shared ADAPTER instance.
        fun decoder(): ProtoAdapter<RoomPeerCount> = ADAPTER
    }
}
