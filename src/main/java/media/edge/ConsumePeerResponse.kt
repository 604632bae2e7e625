/*
 * Holds a two-field proto3 reply and converts it to and from protobuf bytes through the companion
 * ADAPTER. The first field is a boolean status and the second is an optional nested
 * ConsumerIdsMap. Instances are immutable and can be made only with the constructor, because
 * newBuilder throws. Encoding skips any field at its default value, so a false status and a null
 * map add no bytes, and decode restores those same defaults when the tags are absent. Bytes under
 * unrecognised tags are kept in unknownFields. They take part in equality, hashing and
 * re-encoding, but redact drops them.
 */
package media.edge

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import media.ConsumerIdsMap
import okio.ByteString

class ConsumePeerResponse(
    val status: Boolean = false,

    val consumer_ids_map: ConsumerIdsMap? = null,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<ConsumePeerResponse, Nothing>(ADAPTER, unknownFields) {
    // No builder exists for this message.
    override fun newBuilder(): Nothing = throw AssertionError("Builders are not available for ConsumePeerResponse")

    /**
     * Unknown field bytes are compared first, so two responses with equal status and map still
     * differ if only one of them was decoded with extra tags.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is ConsumePeerResponse) return false
        if (unknownFields != other.unknownFields) return false
        if (status != other.status) return false
        if (consumer_ids_map != other.consumer_ids_map) return false
        return true
    }

    override fun hashCode(): Int {
        // The hash is cached in the base class, with 0 meaning not yet computed, so a message
        // whose hash really is 0 recomputes it on every call. Example: with status true and a null
        // map the result is (u*37+1231)*37, where u is the unknown-fields hash, because a true
        // Boolean hashes to 1231 and a null map hashes to 0.
        var result = super.hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + status.hashCode()
            result = result * 37 + consumer_ids_map.hashCode()
            super.hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        result += """status=$status"""
        // A null map is left out of the text while status is always printed, so a default response
        // renders as ConsumePeerResponse{status=false}.
        if (consumer_ids_map != null) result += """consumer_ids_map=$consumer_ids_map"""
        return result.joinToString(prefix = "ConsumePeerResponse{", separator = ", ", postfix = "}")
    }

    companion object {
        private const val serialVersionUID: Long = 0L

        val ADAPTER: ProtoAdapter<ConsumePeerResponse> = object : ProtoAdapter<ConsumePeerResponse>(
            FieldEncoding.LENGTH_DELIMITED, 
            ConsumePeerResponse::class, 
            "type.googleapis.com/media.edge.ConsumePeerResponse", 
            Syntax.PROTO_3, 
            null, 
            "media/client_edge.proto"
        ) {
            override fun encodedSize(value: ConsumePeerResponse): Int {
                var size = value.unknownFields.size
                // The size must match what encode writes: a true status costs 2 bytes, one for the
                // tag and one for the varint, and a false status costs nothing.
                if (value.status != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(1, value.status)
                if (value.consumer_ids_map != null) size += ConsumerIdsMap.ADAPTER.encodedSizeWithTag(2, value.consumer_ids_map)
                return size
            }

            override fun encode(writer: ProtoWriter, value: ConsumePeerResponse) {
                if (value.status != false) ProtoAdapter.BOOL.encodeWithTag(writer, 1, value.status)
                if (value.consumer_ids_map != null) ConsumerIdsMap.ADAPTER.encodeWithTag(writer, 2, value.consumer_ids_map)
                writer.writeBytes(value.unknownFields)
            }

            // The reverse writer fills its buffer from the end, so fields are written in the
            // opposite order to the forward encode to produce the same byte sequence.
            override fun encode(writer: ReverseProtoWriter, value: ConsumePeerResponse) {
                writer.writeBytes(value.unknownFields)
                if (value.consumer_ids_map != null) ConsumerIdsMap.ADAPTER.encodeWithTag(writer, 2, value.consumer_ids_map)
                if (value.status != false) ProtoAdapter.BOOL.encodeWithTag(writer, 1, value.status)
            }

            override fun decode(reader: ProtoReader): ConsumePeerResponse {
                var status: Boolean = false
                var consumer_ids_map: ConsumerIdsMap? = null
                // forEachTag returns the raw bytes of every tag not handled here. If a known tag
                // appears twice, the later value replaces the earlier one.
                val unknownFields = reader.forEachTag { tag -> when (tag) {
                    1 -> status = ProtoAdapter.BOOL.decode(reader)
                    2 -> consumer_ids_map = ConsumerIdsMap.ADAPTER.decode(reader)
                    else -> reader.readUnknownField(tag)
                } }
                return ConsumePeerResponse(
                    status = status,
                    consumer_ids_map = consumer_ids_map,
                    unknownFields = unknownFields
                )
            }

            // Keeps status as it is, passes the map through its own adapter's redact, and discards
            // unknown fields.
            override fun redact(value: ConsumePeerResponse): ConsumePeerResponse = ConsumePeerResponse(
                status = value.status,
                consumer_ids_map = value.consumer_ids_map?.let(ConsumerIdsMap.ADAPTER::redact),
                unknownFields = ByteString.EMPTY
            )
        }
    }
}
