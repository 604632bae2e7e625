/*
 * Two proto3 messages are written by hand as Wire Message classes, each with its own adapter: a
 * map from producer id to consumer id, and a type and SDP pair. In each adapter, encodedSize must
 * count exactly the bytes that encode writes, because Wire writes that size as the length prefix
 * when the message is nested. Decode gathers the fields into locals and builds one instance at the
 * end, together with the unknown fields it kept.
 */
package media

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.Syntax
import okio.ByteString
import java.util.Objects

/** The consumers that the server made for a peer: consumer id by producer id. */
class ConsumerIdsMap(
    val consumer_ids: Map<String, String> = emptyMap(),
    unknownFields: ByteString = ByteString.EMPTY
) : Message<ConsumerIdsMap, Nothing>(ADAPTER, unknownFields) {
    override fun newBuilder(): Nothing = throw AssertionError("Builders are not available for ConsumerIdsMap")

    /**
     * Unknown fields take part in equality, so two maps with the same entries but different
     * unknown bytes are not equal. hashCode hashes the same fields, so it stays consistent with
     * equals.
     */
    override fun equals(other: Any?): Boolean = other is ConsumerIdsMap && unknownFields == other.unknownFields &&
        consumer_ids == other.consumer_ids

    override fun hashCode(): Int = Objects.hash(unknownFields, consumer_ids)

    override fun toString(): String = "ConsumerIdsMap{consumer_ids=$consumer_ids}"

    companion object {
        /**
         * The map adapter writes each pair as its own tag-1 entry record, with the key in field 1
         * and the value in field 2. An empty map writes nothing, so no default check is needed.
         */
        private val entries = ProtoAdapter.newMapAdapter(ProtoAdapter.STRING, ProtoAdapter.STRING)

        @JvmField
        val ADAPTER: ProtoAdapter<ConsumerIdsMap> = object : ProtoAdapter<ConsumerIdsMap>(
            FieldEncoding.LENGTH_DELIMITED, ConsumerIdsMap::class, "type.googleapis.com/media.ConsumerIdsMap",
            Syntax.PROTO_3, null, "media/client_edge.proto"
        ) {
            override fun encodedSize(value: ConsumerIdsMap): Int =
                value.unknownFields.size + entries.encodedSizeWithTag(1, value.consumer_ids)

            override fun encode(writer: ProtoWriter, value: ConsumerIdsMap) {
                entries.encodeWithTag(writer, 1, value.consumer_ids)
                writer.writeBytes(value.unknownFields)
            }

            override fun decode(reader: ProtoReader): ConsumerIdsMap {
                val ids = mutableMapOf<String, String>()
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        // Each tag-1 record decodes to a one-entry map, and putAll merges them, so
                        // when a producer id repeats, the consumer id read last wins.
                        1 -> ids.putAll(entries.decode(reader))
                        else -> reader.readUnknownField(tag)
                    }
                }
                return ConsumerIdsMap(ids, unknownFields)
            }

            // Keeps the map and drops the unknown fields.
            override fun redact(value: ConsumerIdsMap): ConsumerIdsMap = ConsumerIdsMap(value.consumer_ids)
        }
    }
}

/** The subscriber's session description that goes with a change of its consumers. */
class ConsumerDescription(
    val type: String = "",
    val sdp: String = "",
    unknownFields: ByteString = ByteString.EMPTY
) : Message<ConsumerDescription, Nothing>(ADAPTER, unknownFields) {
    override fun newBuilder(): Nothing = throw AssertionError("Builders are not available for ConsumerDescription")

    override fun equals(other: Any?): Boolean = other is ConsumerDescription && unknownFields == other.unknownFields &&
        type == other.type && sdp == other.sdp

    override fun hashCode(): Int = Objects.hash(unknownFields, type, sdp)

    /**
     * Prints only the SDP's length, so a 2000-character description logs as "sdp=2000 chars"
     * rather than its text.
     */
    override fun toString(): String = "ConsumerDescription{type=$type, sdp=${sdp.length} chars}"

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<ConsumerDescription> = object : ProtoAdapter<ConsumerDescription>(
            FieldEncoding.LENGTH_DELIMITED, ConsumerDescription::class, "type.googleapis.com/media.ConsumerDescription",
            Syntax.PROTO_3, null, "media/client_edge.proto"
        ) {
            // Each string is counted only when it is non-empty, matching encode. For example, type
            // "answer" with an empty sdp gives one key byte (10), one length byte (6) and 6 bytes
            // of text, 8 bytes in all, plus any unknown fields.
            override fun encodedSize(value: ConsumerDescription): Int {
                var size = value.unknownFields.size
                if (value.type != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.type)
                if (value.sdp != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.sdp)
                return size
            }

            override fun encode(writer: ProtoWriter, value: ConsumerDescription) {
                if (value.type != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.type)
                if (value.sdp != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.sdp)
                writer.writeBytes(value.unknownFields)
            }

            override fun decode(reader: ProtoReader): ConsumerDescription {
                var type = ""
                var sdp = ""
                // forEachTag returns the bytes of every tag passed to readUnknownField, so they
                // survive a later re-encode.
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        1 -> type = ProtoAdapter.STRING.decode(reader)
                        2 -> sdp = ProtoAdapter.STRING.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return ConsumerDescription(type, sdp, unknownFields)
            }

            override fun redact(value: ConsumerDescription): ConsumerDescription = ConsumerDescription(value.type, value.sdp)
        }
    }
}
