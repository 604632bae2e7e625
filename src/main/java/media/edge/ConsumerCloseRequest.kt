/*
 * Carries a proto3 request made of a list of consumer id strings and an optional nested
 * ConsumerDescription, encoded and decoded by the companion ADAPTER. The constructor copies the
 * incoming list into consumer_ids, so the message does not see later changes to the caller's list.
 * On the wire each id is its own tag-1 entry, and decode appends the ids in arrival order, so
 * order and duplicates survive a round trip. Unrecognised tags are kept in unknownFields for
 * equality, hashing and re-encoding, while redact drops them.
 */
package media.edge

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.internal.immutableCopyOf
import com.squareup.wire.internal.sanitize
import media.ConsumerDescription
import okio.ByteString

class ConsumerCloseRequest(
    consumer_ids: List<String> = emptyList(),

    val description: ConsumerDescription? = null,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<ConsumerCloseRequest, Nothing>(ADAPTER, unknownFields) {
    /**
     * immutableCopyOf stores an immutable copy of the list. The field name passed to it is the
     * name it reports if it rejects the list.
     */
    val consumer_ids: List<String> = immutableCopyOf("consumer_ids", consumer_ids)

    // No builder exists for this message.
    override fun newBuilder(): Nothing = throw AssertionError("Builders are not available for ConsumerCloseRequest")

    /**
     * List equality is checked element by element in order, so the same ids in a different order
     * make two requests unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is ConsumerCloseRequest) return false
        if (unknownFields != other.unknownFields) return false
        if (consumer_ids != other.consumer_ids) return false
        if (description != other.description) return false
        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + consumer_ids.hashCode()
            // A null description adds 0 to the hash, and an empty id list adds 1, which is the
            // hash of an empty Java list.
            result = result * 37 + description.hashCode()
            super.hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        // Ids pass through sanitize before printing. Each field is left out when it is empty or
        // null, so a default request prints as ConsumerCloseRequest{}.
        if (consumer_ids.isNotEmpty()) result += """consumer_ids=${sanitize(consumer_ids)}"""
        if (description != null) result += """description=$description"""
        return result.joinToString(prefix = "ConsumerCloseRequest{", separator = ", ", postfix = "}")
    }

    companion object {
        private const val serialVersionUID: Long = 0L

        val ADAPTER: ProtoAdapter<ConsumerCloseRequest> = object : ProtoAdapter<ConsumerCloseRequest>(
            FieldEncoding.LENGTH_DELIMITED, 
            ConsumerCloseRequest::class, 
            "type.googleapis.com/media.edge.ConsumerCloseRequest", 
            Syntax.PROTO_3, 
            null, 
            "media/client_edge.proto"
        ) {
            override fun encodedSize(value: ConsumerCloseRequest): Int {
                var size = value.unknownFields.size
                // No emptiness check is needed, because the repeated adapter sizes each string
                // with its own tag and yields 0 for an empty list. Example: the ids "a" and "bc"
                // cost 3 and 4 bytes (tag plus length plus text), for 7 in all.
                size += ProtoAdapter.STRING.asRepeated().encodedSizeWithTag(1, value.consumer_ids)
                if (value.description != null) size += ConsumerDescription.ADAPTER.encodedSizeWithTag(2, value.description)
                return size
            }

            override fun encode(writer: ProtoWriter, value: ConsumerCloseRequest) {
                ProtoAdapter.STRING.asRepeated().encodeWithTag(writer, 1, value.consumer_ids)
                if (value.description != null) ConsumerDescription.ADAPTER.encodeWithTag(writer, 2, value.description)
                writer.writeBytes(value.unknownFields)
            }

            // Fields are written back to front for the reverse writer so the bytes match the
            // forward encode. The ids go last into the buffer and so come first on the wire.
            override fun encode(writer: ReverseProtoWriter, value: ConsumerCloseRequest) {
                writer.writeBytes(value.unknownFields)
                if (value.description != null) ConsumerDescription.ADAPTER.encodeWithTag(writer, 2, value.description)
                ProtoAdapter.STRING.asRepeated().encodeWithTag(writer, 1, value.consumer_ids)
            }

            override fun decode(reader: ProtoReader): ConsumerCloseRequest {
                val consumer_ids = mutableListOf<String>()
                var description: ConsumerDescription? = null
                val unknownFields = reader.forEachTag { tag -> when (tag) {
                    // Each tag-1 occurrence adds one id, whereas a repeated tag 2 overwrites the
                    // earlier description.
                    1 -> consumer_ids.add(ProtoAdapter.STRING.decode(reader))
                    2 -> description = ConsumerDescription.ADAPTER.decode(reader)
                    else -> reader.readUnknownField(tag)
                } }
                return ConsumerCloseRequest(
                    consumer_ids = consumer_ids,
                    description = description,
                    unknownFields = unknownFields
                )
            }

            // Ids are kept unchanged. Only the description is redacted through its adapter, and
            // unknown fields are emptied.
            override fun redact(value: ConsumerCloseRequest): ConsumerCloseRequest = ConsumerCloseRequest(
                consumer_ids = value.consumer_ids,
                description = value.description?.let(ConsumerDescription.ADAPTER::redact),
                unknownFields = ByteString.EMPTY
            )
        }
    }
}
