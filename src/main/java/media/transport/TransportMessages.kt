/*
 * Encodes and decodes the three transport messages as protobuf fields. Each data class has a
 * companion ADAPTER whose write emits field 1 and field 2, and whose read rebuilds the value from
 * whatever tags arrive. In all three classes field 2 is the session description; field 1 is the
 * consuming flag in the create request and the transport id in the other two. The create response
 * gives the transport id that the renegotiation message carries next to its new description.
 */
package media.transport

import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import media.edge.EdgeAdapter
import sdp.SdpMessage

/** Opens a transport on the media server: a consuming (receive) or a producing (send) one, with this side's offer. */
data class CreateTransportRequest(val consuming: Boolean = false, val description: SdpMessage? = null) {
    companion object {
        @JvmField
        val ADAPTER = object : EdgeAdapter<CreateTransportRequest>(CreateTransportRequest::class, "media.transport.CreateTransportRequest") {
            // Field 1 holds the consuming flag and field 2 the offer. read must use the same
            // numbers, or values would decode into the wrong field.
            override fun write(writer: ProtoWriter, value: CreateTransportRequest) {
                bool(writer, 1, value.consuming)
                message(writer, 2, SdpMessage.ADAPTER, value.description)
            }

            // Starts from the defaults, false and no description, so a field missing from the
            // bytes keeps its default.
            override fun read(reader: ProtoReader): CreateTransportRequest {
                var result = CreateTransportRequest()
                // Each field read makes a new copy with only that field replaced, so a tag that
                // appears twice ends with the later value. Tags other than 1 and 2 are read and
                // discarded, so bytes carrying extra fields still decode.
                reader.forEachTag { tag ->
                    when (tag) {
                        1 -> result = result.copy(consuming = BOOL.decode(reader))
                        2 -> result = result.copy(description = SdpMessage.ADAPTER.decode(reader))
                        else -> reader.readUnknownField(tag)
                    }
                }
                return result
            }
        }
    }
}

/** The server's transport id and its answer to the transport's offer. */
data class CreateTransportResponse(val transportId: String = "", val description: SdpMessage? = null) {
    companion object {
        @JvmField
        val ADAPTER = object : EdgeAdapter<CreateTransportResponse>(CreateTransportResponse::class, "media.transport.CreateTransportResponse") {
            // Field 1 is the transport id and field 2 the description, the same numbering the
            // renegotiation message uses.
            override fun write(writer: ProtoWriter, value: CreateTransportResponse) {
                string(writer, 1, value.transportId)
                message(writer, 2, SdpMessage.ADAPTER, value.description)
            }

            // Same scheme as the request: a missing transport id decodes as the empty string and a
            // missing description as null.
            override fun read(reader: ProtoReader): CreateTransportResponse {
                var result = CreateTransportResponse()
                reader.forEachTag { tag ->
                    when (tag) {
                        1 -> result = result.copy(transportId = STRING.decode(reader))
                        2 -> result = result.copy(description = SdpMessage.ADAPTER.decode(reader))
                        else -> reader.readUnknownField(tag)
                    }
                }
                return result
            }
        }
    }
}

/**
 * A new session description of a transport: the server sends its offer when the tracks it sends
 * change, and the client sends back its answer.
 */
data class RenegotiateSessionDescriptionRequest(val transportId: String = "", val description: SdpMessage? = null) {
    companion object {
        @JvmField
        val ADAPTER = object : EdgeAdapter<RenegotiateSessionDescriptionRequest>(
            RenegotiateSessionDescriptionRequest::class, "media.transport.RenegotiateSessionDescriptionRequest"
        ) {
            override fun write(writer: ProtoWriter, value: RenegotiateSessionDescriptionRequest) {
                string(writer, 1, value.transportId)
                message(writer, 2, SdpMessage.ADAPTER, value.description)
            }

            // Decodes like the other two. With no tag 1 the transport id stays the empty string
            // rather than null.
            override fun read(reader: ProtoReader): RenegotiateSessionDescriptionRequest {
                var result = RenegotiateSessionDescriptionRequest()
                reader.forEachTag { tag ->
                    when (tag) {
                        1 -> result = result.copy(transportId = STRING.decode(reader))
                        2 -> result = result.copy(description = SdpMessage.ADAPTER.decode(reader))
                        else -> reader.readUnknownField(tag)
                    }
                }
                return result
            }
        }
    }
}
