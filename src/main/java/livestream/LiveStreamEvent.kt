/*
 * Holds the single url field of a proto3 message and converts it to and from bytes with a
 * hand-written Wire adapter. MediaController gets that adapter through decoder(), decodes the
 * GET_URL reply with it and reads url(). No builder exists, so instances come only from the
 * constructor or from decode.
 */
package livestream

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.Syntax
import okio.ByteString

/**
 * The payload of the live stream STARTED event: where the stream is broadcast.
 */
class LiveStreamEvent(
    private val url: String = "",
    unknownFields: ByteString = ByteString.EMPTY
) : Message<LiveStreamEvent, Nothing>(ADAPTER, unknownFields) {

    fun url(): String = url

    /**
     * Any use of the Wire builder API throws here; build instances with the constructor instead.
     */
    override fun newBuilder(): Nothing = throw AssertionError("Builders are not available for LiveStreamEvent")

    companion object {
        val ADAPTER: ProtoAdapter<LiveStreamEvent> = object : ProtoAdapter<LiveStreamEvent>(
            FieldEncoding.LENGTH_DELIMITED,
            LiveStreamEvent::class,
            "type.googleapis.com/livestream.LiveStreamEvent",
            Syntax.PROTO_3,
            null,
            "livestream/livestream.proto"
        ) {
            // An empty url is the proto3 default, and both this method and encode skip it, so an
            // empty event with no unknown fields sizes to 0 bytes.
            override fun encodedSize(value: LiveStreamEvent): Int = value.unknownFields.size +
                (if (value.url != "") STRING.encodedSizeWithTag(1, value.url) else 0)

            override fun encode(writer: ProtoWriter, value: LiveStreamEvent) {
                if (value.url != "") STRING.encodeWithTag(writer, 1, value.url)
                writer.writeBytes(value.unknownFields)
            }

            override fun decode(reader: ProtoReader): LiveStreamEvent {
                var url = ""
                val unknownFields = reader.forEachTag { tag ->
                    if (tag == 1) url = STRING.decode(reader) else reader.readUnknownField(tag)
                }
                return LiveStreamEvent(url, unknownFields)
            }

            // Keeps the url but drops the unknown fields.
            override fun redact(value: LiveStreamEvent): LiveStreamEvent = LiveStreamEvent(value.url)
        }

        fun decoder(): ProtoAdapter<LiveStreamEvent> = ADAPTER
    }
}
