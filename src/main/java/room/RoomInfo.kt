/*
 * Wire adapter for a room with three string fields: roomId (tag 1), image (tag 2) and name (tag
 * 3), handled as a list indexed by tag minus one. On encode a null image counts as empty and is
 * skipped. An empty or missing tag 2 decodes back to null.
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
 * The room a peer joins over the socket service, with the picture and name it shows there.
 */
class RoomInfo(
    val roomId: String = "",
    val image: String? = null,
    val name: String = "",
    unknownFields: ByteString = ByteString.EMPTY
) : Message<RoomInfo, Nothing>(ADAPTER, unknownFields) {

    override fun newBuilder(): Nothing = throw AssertionError("Builders are not available for RoomInfo")

    companion object {
        val ADAPTER: ProtoAdapter<RoomInfo> = object : ProtoAdapter<RoomInfo>(
            FieldEncoding.LENGTH_DELIMITED,
            RoomInfo::class,
            "type.googleapis.com/room.RoomInfo",
            Syntax.PROTO_3,
            null,
            "room/room.proto"
        ) {
            // Turning a null image into "" lets encode and encodedSize use one empty check for all
            // three fields.
            private fun fields(value: RoomInfo) = listOf(value.roomId, value.image ?: "", value.name)

            override fun encodedSize(value: RoomInfo): Int =
                value.unknownFields.size + fields(value).withIndex().sumOf { (i, field) ->
                    if (field != "") STRING.encodedSizeWithTag(i + 1, field) else 0
                }

            override fun encode(writer: ProtoWriter, value: RoomInfo) {
                fields(value).forEachIndexed { i, field -> if (field != "") STRING.encodeWithTag(writer, i + 1, field) }
                writer.writeBytes(value.unknownFields)
            }

            override fun decode(reader: ProtoReader): RoomInfo {
                // Slots start empty, so a missing roomId or name decodes as "".
                val fields = Array(3) { "" }
                val unknownFields = reader.forEachTag { tag ->
                    if (tag in 1..3) fields[tag - 1] = STRING.decode(reader) else reader.readUnknownField(tag)
                }
                // ifEmpty turns an empty image back into null. RoomInfo(image = "") and image =
                // null therefore encode alike, and both decode with image null.
                return RoomInfo(fields[0], fields[1].ifEmpty { null }, fields[2], unknownFields)
            }

            // Leaves out only the unknown fields; all three values stay.
            override fun redact(value: RoomInfo): RoomInfo = RoomInfo(value.roomId, value.image, value.name)
        }
    }
}
