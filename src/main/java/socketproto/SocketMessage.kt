/*
 * Wire-encodes the socket service's frame by hand under proto3 rules: event is tag 1, id tag 2,
 * payload tag 3 and error tag 4. Unknown tags are kept in unknownFields and written back out.
 * Size, both encode paths and decode must agree on these tags and on which values are skipped.
 */
package socketproto

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import okio.ByteString

/**
 * One frame of the socket service's websocket. event is the event id (socketservice.SocketEvent),
 * id pairs a reply with its request, payload holds the event's own message, and error is set only
 * on a reply that rejects the request.
 */
class SocketMessage(
    val event: Int = 0,
    val id: String? = null,
    val payload: ByteString? = null,
    val error: String? = null,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<SocketMessage, Nothing>(adapter, unknownFields) {
    /**
     * Builders are not supported, so a SocketMessage is always built directly from its constructor
     * arguments.
     */
    override fun newBuilder(): Nothing = throw AssertionError("Builders are not available for SocketMessage")

    override fun equals(other: Any?): Boolean =
        other is SocketMessage && unknownFields == other.unknownFields && event == other.event &&
            id == other.id && payload == other.payload && error == other.error

    /**
     * Hashes the same five values that equals compares, so equal frames hash alike.
     */
    override fun hashCode(): Int = listOf(unknownFields, event, id, payload, error).hashCode()

    /**
     * Shows the payload's size in bytes rather than its content, e.g. payload=12, and null when
     * there is no payload.
     */
    override fun toString(): String = "SocketMessage{event=$event, id=$id, payload=${payload?.size}, error=$error}"

    companion object {
        @JvmField
        val adapter: ProtoAdapter<SocketMessage> = object : ProtoAdapter<SocketMessage>(
            FieldEncoding.LENGTH_DELIMITED,
            SocketMessage::class,
            "type.googleapis.com/socketproto.SocketMessage",
            Syntax.PROTO_3,
            null,
            "socketproto/socket_message.proto"
        ) {
            // Must count exactly what encode writes: event 0 and null fields add nothing, so a
            // default frame with no unknown fields has size 0.
            override fun encodedSize(value: SocketMessage): Int {
                var size = value.unknownFields.size
                if (value.event != 0) size += INT32.encodedSizeWithTag(1, value.event)
                if (value.id != null) size += STRING.encodedSizeWithTag(2, value.id)
                if (value.payload != null) size += BYTES.encodedSizeWithTag(3, value.payload)
                if (value.error != null) size += STRING.encodedSizeWithTag(4, value.error)
                return size
            }

            override fun encode(writer: ProtoWriter, value: SocketMessage) {
                if (value.event != 0) INT32.encodeWithTag(writer, 1, value.event)
                // Only null is skipped: an empty id is still written, and it decodes back as the
                // empty string rather than null.
                if (value.id != null) STRING.encodeWithTag(writer, 2, value.id)
                if (value.payload != null) BYTES.encodeWithTag(writer, 3, value.payload)
                if (value.error != null) STRING.encodeWithTag(writer, 4, value.error)
                writer.writeBytes(value.unknownFields)
            }

            // The reverse writer fills from the end, so fields go in back to front: unknown fields
            // first, then tags 4 down to 1. This gives the same byte order as the forward encode.
            override fun encode(writer: ReverseProtoWriter, value: SocketMessage) {
                writer.writeBytes(value.unknownFields)
                if (value.error != null) STRING.encodeWithTag(writer, 4, value.error)
                if (value.payload != null) BYTES.encodeWithTag(writer, 3, value.payload)
                if (value.id != null) STRING.encodeWithTag(writer, 2, value.id)
                if (value.event != 0) INT32.encodeWithTag(writer, 1, value.event)
            }

            override fun decode(reader: ProtoReader): SocketMessage {
                var event = 0
                var id: String? = null
                var payload: ByteString? = null
                var error: String? = null
                // forEachTag returns the fields that readUnknownField saw, so tags other than 1 to
                // 4 survive a decode and re-encode.
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        1 -> event = INT32.decode(reader)
                        2 -> id = STRING.decode(reader)
                        3 -> payload = BYTES.decode(reader)
                        4 -> error = STRING.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return SocketMessage(event, id, payload, error, unknownFields)
            }

            // Returns the same four fields without unknownFields; nothing else is hidden.
            override fun redact(value: SocketMessage): SocketMessage =
                SocketMessage(value.event, value.id, value.payload, value.error)
        }
    }
}
