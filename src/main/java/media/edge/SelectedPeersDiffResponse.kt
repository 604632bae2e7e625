/*
 * Wraps a list of SelectedPeersDiffEntry messages as one proto3 message and converts it to and
 * from bytes through the companion ADAPTER. That adapter hands each element to
 * SelectedPeersDiffEntry.ADAPTER. The constructor keeps an immutable copy of the given list. Each
 * entry is written as its own length-delimited tag-1 record, and decode appends the entries in
 * order. An empty list therefore encodes to nothing beyond the unknown fields and decodes back to
 * an empty list.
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
import com.squareup.wire.internal.redactElements
import okio.ByteString

class SelectedPeersDiffResponse(
    entries: List<SelectedPeersDiffEntry> = emptyList(),
    unknownFields: ByteString = ByteString.EMPTY
) : Message<SelectedPeersDiffResponse, Nothing>(ADAPTER, unknownFields) {
    /**
     * The list is stored through immutableCopyOf, so changing the list that was passed in does not
     * change the message.
     */
    val entries: List<SelectedPeersDiffEntry> = immutableCopyOf("entries", entries)

    // No builder exists for this message.
    override fun newBuilder(): Nothing = throw AssertionError("Builders are not available for SelectedPeersDiffResponse")

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is SelectedPeersDiffResponse) return false
        if (unknownFields != other.unknownFields) return false
        // Entry lists compare in order using each entry's equals, which also checks that entry's
        // unknown fields.
        if (entries != other.entries) return false
        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + entries.hashCode()
            super.hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        // An empty list prints as SelectedPeersDiffResponse{}. Otherwise the list's own toString
        // shows the text of each entry.
        if (entries.isNotEmpty()) result += """entries=$entries"""
        return result.joinToString(prefix = "SelectedPeersDiffResponse{", separator = ", ", postfix = "}")
    }

    companion object {
        private const val serialVersionUID: Long = 0L

        val ADAPTER: ProtoAdapter<SelectedPeersDiffResponse> = object : ProtoAdapter<SelectedPeersDiffResponse>(
            FieldEncoding.LENGTH_DELIMITED, 
            SelectedPeersDiffResponse::class, 
            "type.googleapis.com/media.edge.SelectedPeersDiffResponse", 
            Syntax.PROTO_3, 
            null, 
            "media/client_edge.proto"
        ) {
            override fun encodedSize(value: SelectedPeersDiffResponse): Int {
                var size = value.unknownFields.size
                // Each entry costs one tag byte, a varint length and the entry's own encoded size,
                // so an entry of 5 bytes adds 7.
                size += SelectedPeersDiffEntry.ADAPTER.asRepeated().encodedSizeWithTag(1, value.entries)
                return size
            }

            override fun encode(writer: ProtoWriter, value: SelectedPeersDiffResponse) {
                SelectedPeersDiffEntry.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.entries)
                writer.writeBytes(value.unknownFields)
            }

            override fun encode(writer: ReverseProtoWriter, value: SelectedPeersDiffResponse) {
                // Unknown fields are written first into the reverse buffer so they end up after
                // the entries on the wire, matching the forward encode.
                writer.writeBytes(value.unknownFields)
                SelectedPeersDiffEntry.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.entries)
            }

            override fun decode(reader: ProtoReader): SelectedPeersDiffResponse {
                val entries = mutableListOf<SelectedPeersDiffEntry>()
                val unknownFields = reader.forEachTag { tag -> when (tag) {
                    // Each tag-1 record is decoded into a new entry and appended, which keeps
                    // order and duplicates.
                    1 -> entries.add(SelectedPeersDiffEntry.ADAPTER.decode(reader))
                    else -> reader.readUnknownField(tag)
                } }
                return SelectedPeersDiffResponse(
                    entries = entries,
                    unknownFields = unknownFields
                )
            }

            // Each entry is redacted through its adapter, which drops that entry's unknown fields,
            // and this message's own unknown fields are dropped too.
            override fun redact(value: SelectedPeersDiffResponse): SelectedPeersDiffResponse = SelectedPeersDiffResponse(
                entries = value.entries.redactElements(SelectedPeersDiffEntry.ADAPTER),
                unknownFields = ByteString.EMPTY
            )
        }
    }
}
