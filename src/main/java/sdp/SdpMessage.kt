/*
 * Defines a Wire protobuf message that carries one SDP offer or answer, and the enum naming which
 * of a peer's two connections it belongs to. SdpMessage has three proto3 fields: target (tag 1),
 * type (tag 2) and sdp (tag 3). It also keeps any unknown fields it was read with. Its companion
 * ADAPTER sizes, writes and reads the message, and delegates the target field to
 * SdpTarget.ADAPTER. Encoding skips each field that equals its proto3 default, so encodedSize and
 * encode must test the same conditions, and decode restores those defaults when a field is absent.
 */
package sdp

import com.squareup.wire.EnumAdapter
import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import okio.ByteString
import java.util.Objects

/** Which of a peer's two connections an SDP belongs to. */
enum class SdpTarget(override val value: Int) : WireEnum {
    /**
     * Value 0 is the proto3 default, so the adapter below uses it as the identity value and the
     * message adapter never writes a PUBLISHER target.
     */
    PUBLISHER(0),
    SUBSCRIBER(1);

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<SdpTarget> = object : EnumAdapter<SdpTarget>(SdpTarget::class, Syntax.PROTO_3, PUBLISHER) {
            // Returns null for an integer with no constant, and EnumAdapter then throws
            // EnumConstantNotFoundException, which SdpMessage's decode catches.
            override fun fromValue(value: Int): SdpTarget? = entries.firstOrNull { it.value == value }
        }
    }
}

/** An offer or answer as the media server takes it: the connection it is for, its type ("offer", "answer") and text. */
class SdpMessage(
    val target: SdpTarget = SdpTarget.PUBLISHER,
    val type: String = "",
    val sdp: String = "",
    unknownFields: ByteString = ByteString.EMPTY
) : Message<SdpMessage, Nothing>(ADAPTER, unknownFields) {
    /**
     * No builder exists, so every instance, including a modified copy, must be made through the
     * constructor.
     */
    override fun newBuilder(): Nothing = throw AssertionError("Builders are not available for SdpMessage")

    /**
     * Unknown fields take part, so two messages with equal known fields but different retained
     * bytes are not equal.
     */
    override fun equals(other: Any?): Boolean = other is SdpMessage && unknownFields == other.unknownFields &&
        target == other.target && type == other.type && sdp == other.sdp

    override fun hashCode(): Int = Objects.hash(unknownFields, target, type, sdp)

    /**
     * Only the SDP's length is printed, so the SDP text stays out of log lines.
     */
    override fun toString(): String = "SdpMessage{target=$target, type=$type, sdp=${sdp.length} chars}"

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<SdpMessage> = object : ProtoAdapter<SdpMessage>(
            FieldEncoding.LENGTH_DELIMITED, SdpMessage::class, "type.googleapis.com/sdp.SdpMessage",
            Syntax.PROTO_3, null, "media/client_edge.proto"
        ) {
            // Must match encode's skip rules exactly. Example: target SUBSCRIBER, type "offer",
            // sdp "" gives 0 + 2 (tag byte and varint 1) + 7 (tag, length byte, 5 chars) = 9
            // bytes.
            override fun encodedSize(value: SdpMessage): Int {
                var size = value.unknownFields.size
                if (value.target != SdpTarget.PUBLISHER) size += SdpTarget.ADAPTER.encodedSizeWithTag(1, value.target)
                if (value.type != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.type)
                if (value.sdp != "") size += ProtoAdapter.STRING.encodedSizeWithTag(3, value.sdp)
                return size
            }

            override fun encode(writer: ProtoWriter, value: SdpMessage) {
                if (value.target != SdpTarget.PUBLISHER) SdpTarget.ADAPTER.encodeWithTag(writer, 1, value.target)
                if (value.type != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.type)
                if (value.sdp != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.sdp)
                // Retained unknown fields are written after the known ones, so fields this version
                // does not read survive a read and write.
                writer.writeBytes(value.unknownFields)
            }

            override fun decode(reader: ProtoReader): SdpMessage {
                // These start values match the constructor defaults, so any tag missing from the
                // input decodes to the same value that encode skipped.
                var target = SdpTarget.PUBLISHER
                var type = ""
                var sdp = ""
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        // An enum number this code does not know leaves target as PUBLISHER and
                        // keeps the raw number as an unknown varint under tag 1.
                        1 -> try {
                            target = SdpTarget.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        2 -> type = ProtoAdapter.STRING.decode(reader)
                        3 -> sdp = ProtoAdapter.STRING.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return SdpMessage(target, type, sdp, unknownFields)
            }

            // The copy drops unknown fields because the constructor default is EMPTY; target, type
            // and the SDP text are kept unchanged.
            override fun redact(value: SdpMessage): SdpMessage = SdpMessage(value.target, value.type, value.sdp)
        }
    }
}
