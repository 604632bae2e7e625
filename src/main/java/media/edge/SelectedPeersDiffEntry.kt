/*
 * Holds a peer id string and an int priority as one proto3 message, serialised by the companion
 * ADAPTER. An empty id and a zero priority are the defaults. They are never written, and decode
 * yields them when the tags are missing, so an entry with both defaults encodes to just its
 * unknown-field bytes. Equality and hashing cover both fields plus any unrecognised bytes kept
 * from decoding. SelectedPeersDiffResponse nests these entries and encodes each one through this
 * adapter.
 */
package media.edge

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.internal.sanitize
import okio.ByteString

class SelectedPeersDiffEntry(
    val peer_id: String = "",

    val priority: Int = 0,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<SelectedPeersDiffEntry, Nothing>(ADAPTER, unknownFields) {
    /** The peer id, under the name the hive controller reads. */
    val peerId: String get() = peer_id

    // No builder exists for this message.
    override fun newBuilder(): Nothing = throw AssertionError("Builders are not available for SelectedPeersDiffEntry")

    /**
     * Because unknownFields are compared too, an entry read from bytes with extra tags does not
     * equal one built with the same id and priority.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is SelectedPeersDiffEntry) return false
        if (unknownFields != other.unknownFields) return false
        if (peer_id != other.peer_id) return false
        if (priority != other.priority) return false
        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + peer_id.hashCode()
            // An Int hashes to itself, so priority 5 adds 5 after the running value is multiplied
            // by 37.
            result = result * 37 + priority.hashCode()
            super.hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        // Both fields are always printed, even at their defaults, and only the id goes through
        // sanitize.
        result += """peer_id=${sanitize(peer_id)}"""
        result += """priority=$priority"""
        return result.joinToString(prefix = "SelectedPeersDiffEntry{", separator = ", ", postfix = "}")
    }

    companion object {
        private const val serialVersionUID: Long = 0L

        val ADAPTER: ProtoAdapter<SelectedPeersDiffEntry> = object : ProtoAdapter<SelectedPeersDiffEntry>(
            FieldEncoding.LENGTH_DELIMITED, 
            SelectedPeersDiffEntry::class, 
            "type.googleapis.com/media.edge.SelectedPeersDiffEntry", 
            Syntax.PROTO_3, 
            null, 
            "media/client_edge.proto"
        ) {
            override fun encodedSize(value: SelectedPeersDiffEntry): Int {
                var size = value.unknownFields.size
                // A peer id "abc" adds 5 bytes: one for the tag, one for the length and three for
                // the UTF-8 text.
                if (value.peer_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.peer_id)
                // INT32 uses a plain varint, so priority 300 costs 3 bytes including the tag. Any
                // negative priority costs 11 bytes, because it is sign-extended to a 10-byte
                // varint.
                if (value.priority != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(2, value.priority)
                return size
            }

            override fun encode(writer: ProtoWriter, value: SelectedPeersDiffEntry) {
                if (value.peer_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.peer_id)
                if (value.priority != 0) ProtoAdapter.INT32.encodeWithTag(writer, 2, value.priority)
                writer.writeBytes(value.unknownFields)
            }

            // Fields go in reverse order here because the reverse writer prepends, which yields
            // the same bytes as the forward encode.
            override fun encode(writer: ReverseProtoWriter, value: SelectedPeersDiffEntry) {
                writer.writeBytes(value.unknownFields)
                if (value.priority != 0) ProtoAdapter.INT32.encodeWithTag(writer, 2, value.priority)
                if (value.peer_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.peer_id)
            }

            override fun decode(reader: ProtoReader): SelectedPeersDiffEntry {
                var peer_id: String = ""
                var priority: Int = 0
                // If a tag repeats, only its last value is kept.
                val unknownFields = reader.forEachTag { tag -> when (tag) {
                    1 -> peer_id = ProtoAdapter.STRING.decode(reader)
                    2 -> priority = ProtoAdapter.INT32.decode(reader)
                    else -> reader.readUnknownField(tag)
                } }
                return SelectedPeersDiffEntry(
                    peer_id = peer_id,
                    priority = priority,
                    unknownFields = unknownFields
                )
            }

            // Neither field is redacted. Only the unknown fields are dropped.
            override fun redact(value: SelectedPeersDiffEntry): SelectedPeersDiffEntry = SelectedPeersDiffEntry(
                peer_id = value.peer_id,
                priority = value.priority,
                unknownFields = ByteString.EMPTY
            )
        }
    }
}
