/*
 * Three producer and consumer control messages are written as Wire Message classes with
 * hand-written adapters, unlike the EdgeAdapter data classes elsewhere in this package. Each keeps
 * its unknown fields and re-emits them after its known fields. The two close messages embed an
 * SdpMessage through that type's own adapter. In each adapter, encodedSize and encode test the
 * same default conditions, which keeps the length prefix Wire writes for a nested message equal to
 * the bytes that follow.
 */
package media.edge

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.Syntax
import okio.ByteString
import sdp.SdpMessage
import java.util.Objects

/** Closes a producer; carries the publisher offer made without its track. */
class CloseProducerRequest(
    val producer_id: String = "",
    val description: SdpMessage? = null,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<CloseProducerRequest, Nothing>(ADAPTER, unknownFields) {
    override fun newBuilder(): Nothing = throw AssertionError("Builders are not available for CloseProducerRequest")

    override fun equals(other: Any?): Boolean = other is CloseProducerRequest && unknownFields == other.unknownFields &&
        producer_id == other.producer_id && description == other.description

    override fun hashCode(): Int = Objects.hash(unknownFields, producer_id, description)

    /**
     * The description appears through its own toString.
     */
    override fun toString(): String = "CloseProducerRequest{producer_id=$producer_id, description=$description}"

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<CloseProducerRequest> = object : ProtoAdapter<CloseProducerRequest>(
            FieldEncoding.LENGTH_DELIMITED, CloseProducerRequest::class, "type.googleapis.com/media.edge.CloseProducerRequest",
            Syntax.PROTO_3, null, "media/client_edge.proto"
        ) {
            // For example, producer_id "p1" with no description gives a key byte (10), a length
            // byte (2) and two bytes of text, 4 bytes plus any unknown fields.
            override fun encodedSize(value: CloseProducerRequest): Int {
                var size = value.unknownFields.size
                if (value.producer_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.producer_id)
                // The size with tag 2 includes the key byte, the varint length prefix and the
                // SdpMessage's own encoded size.
                if (value.description != null) size += SdpMessage.ADAPTER.encodedSizeWithTag(2, value.description)
                return size
            }

            override fun encode(writer: ProtoWriter, value: CloseProducerRequest) {
                if (value.producer_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.producer_id)
                // A non-null but empty SdpMessage is still written as a zero-length field 2, so it
                // decodes as non-null rather than null.
                if (value.description != null) SdpMessage.ADAPTER.encodeWithTag(writer, 2, value.description)
                // Unknown fields are appended after the known ones, so bytes this class does not
                // know survive a round trip, though not always in their received order.
                writer.writeBytes(value.unknownFields)
            }

            override fun decode(reader: ProtoReader): CloseProducerRequest {
                var producerId = ""
                var description: SdpMessage? = null
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        1 -> producerId = ProtoAdapter.STRING.decode(reader)
                        // If tag 2 repeats, the later description replaces the earlier one.
                        2 -> description = SdpMessage.ADAPTER.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return CloseProducerRequest(producerId, description, unknownFields)
            }

            // Redacts the description through SdpMessage's own redact and drops the unknown fields
            // at this level.
            override fun redact(value: CloseProducerRequest): CloseProducerRequest =
                CloseProducerRequest(value.producer_id, value.description?.let(SdpMessage.ADAPTER::redact))
        }
    }
}

/** The server's answer to a [CloseProducerRequest]. */
class CloseProducerResponse(
    val description: SdpMessage? = null,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<CloseProducerResponse, Nothing>(ADAPTER, unknownFields) {
    override fun newBuilder(): Nothing = throw AssertionError("Builders are not available for CloseProducerResponse")

    override fun equals(other: Any?): Boolean = other is CloseProducerResponse && unknownFields == other.unknownFields &&
        description == other.description

    override fun hashCode(): Int = Objects.hash(unknownFields, description)

    override fun toString(): String = "CloseProducerResponse{description=$description}"

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<CloseProducerResponse> = object : ProtoAdapter<CloseProducerResponse>(
            FieldEncoding.LENGTH_DELIMITED, CloseProducerResponse::class, "type.googleapis.com/media.edge.CloseProducerResponse",
            Syntax.PROTO_3, null, "media/client_edge.proto"
        ) {
            // An absent description adds 0 bytes; only a present one counts its tag and length.
            override fun encodedSize(value: CloseProducerResponse): Int = value.unknownFields.size +
                (value.description?.let { SdpMessage.ADAPTER.encodedSizeWithTag(1, it) } ?: 0)

            override fun encode(writer: ProtoWriter, value: CloseProducerResponse) {
                if (value.description != null) SdpMessage.ADAPTER.encodeWithTag(writer, 1, value.description)
                writer.writeBytes(value.unknownFields)
            }

            override fun decode(reader: ProtoReader): CloseProducerResponse {
                var description: SdpMessage? = null
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        1 -> description = SdpMessage.ADAPTER.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return CloseProducerResponse(description, unknownFields)
            }

            override fun redact(value: CloseProducerResponse): CloseProducerResponse =
                CloseProducerResponse(value.description?.let(SdpMessage.ADAPTER::redact))
        }
    }
}

/** Pauses (pause = true) or resumes a consumer on the server. */
class ToggleConsumerRequest(
    val consumer_id: String = "",
    val pause: Boolean = false,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<ToggleConsumerRequest, Nothing>(ADAPTER, unknownFields) {
    override fun newBuilder(): Nothing = throw AssertionError("Builders are not available for ToggleConsumerRequest")

    override fun equals(other: Any?): Boolean = other is ToggleConsumerRequest && unknownFields == other.unknownFields &&
        consumer_id == other.consumer_id && pause == other.pause

    override fun hashCode(): Int = Objects.hash(unknownFields, consumer_id, pause)

    override fun toString(): String = "ToggleConsumerRequest{consumer_id=$consumer_id, pause=$pause}"

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<ToggleConsumerRequest> = object : ProtoAdapter<ToggleConsumerRequest>(
            FieldEncoding.LENGTH_DELIMITED, ToggleConsumerRequest::class, "type.googleapis.com/media.edge.ToggleConsumerRequest",
            Syntax.PROTO_3, null, "media/client_edge.proto"
        ) {
            // A false pause is the proto3 default and is not counted. For example, consumer_id "c"
            // with pause true gives 3 bytes for field 1 (key, length, text) plus 2 bytes for field
            // 2 (key 16 and the value), 5 bytes in all.
            override fun encodedSize(value: ToggleConsumerRequest): Int {
                var size = value.unknownFields.size
                if (value.consumer_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.consumer_id)
                if (value.pause) size += ProtoAdapter.BOOL.encodedSizeWithTag(2, value.pause)
                return size
            }

            override fun encode(writer: ProtoWriter, value: ToggleConsumerRequest) {
                if (value.consumer_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.consumer_id)
                // A resume request for consumer "c" therefore writes only field 1, 3 bytes.
                if (value.pause) ProtoAdapter.BOOL.encodeWithTag(writer, 2, value.pause)
                writer.writeBytes(value.unknownFields)
            }

            override fun decode(reader: ProtoReader): ToggleConsumerRequest {
                var consumerId = ""
                var pause = false
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        1 -> consumerId = ProtoAdapter.STRING.decode(reader)
                        // With no tag 2 on the wire, pause stays false, so the request reads as a
                        // resume.
                        2 -> pause = ProtoAdapter.BOOL.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return ToggleConsumerRequest(consumerId, pause, unknownFields)
            }

            // Drops only the unknown fields.
            override fun redact(value: ToggleConsumerRequest): ToggleConsumerRequest =
                ToggleConsumerRequest(value.consumer_id, value.pause)
        }
    }
}
