/*
 * These are the publish, consume, toggle and leave requests and replies, plus the producer-state
 * record and the three producer broadcasts that carry one. Each has an EdgeAdapter that writes
 * only non-default fields and reads by starting from defaults and copying in each tag.
 * ProducerKind travels as its int value and is mapped back with ProducerKind.fromValue. The three
 * broadcast classes share one generic adapter and differ only in the constructor it calls and the
 * type name it registers.
 */
package media.edge

import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import media.producer.ProducerKind
import sdp.SdpMessage

/** Publishes a track: its kind, whether it starts paused or is a screen share, and the publisher offer that adds it. */
data class ProduceRequest(
    val kind: ProducerKind = ProducerKind.AUDIO,
    val paused: Boolean = false,
    val screenShare: Boolean = false,
    val description: SdpMessage? = null,
) {
    companion object {
        @JvmField
        val ADAPTER = object : EdgeAdapter<ProduceRequest>(ProduceRequest::class, "media.edge.ProduceRequest") {
            override fun write(writer: ProtoWriter, value: ProduceRequest) {
                // A kind whose value is 0 is not written. A read that finds no tag 1 keeps the
                // constructor default, ProducerKind.AUDIO.
                if (value.kind.value != 0) INT32.encodeWithTag(writer, 1, value.kind.value)
                bool(writer, 2, value.paused)
                bool(writer, 3, value.screenShare)
                message(writer, 4, SdpMessage.ADAPTER, value.description)
            }

            override fun read(reader: ProtoReader): ProduceRequest {
                var result = ProduceRequest()
                reader.forEachTag { tag ->
                    when (tag) {
                        1 -> result = result.copy(kind = ProducerKind.fromValue(INT32.decode(reader)))
                        2 -> result = result.copy(paused = BOOL.decode(reader))
                        3 -> result = result.copy(screenShare = BOOL.decode(reader))
                        // A description on the wire replaces the default null; if tag 4 repeats,
                        // the last one wins.
                        4 -> result = result.copy(description = SdpMessage.ADAPTER.decode(reader))
                        else -> reader.readUnknownField(tag)
                    }
                }
                return result
            }
        }
    }
}

/** The reply to a [ProduceRequest]: the new producer's id and the server's answer. */
data class ProduceResponse(val producerId: String = "", val description: SdpMessage? = null) {
    companion object {
        @JvmField
        val ADAPTER = object : EdgeAdapter<ProduceResponse>(ProduceResponse::class, "media.edge.ProduceResponse") {
            override fun write(writer: ProtoWriter, value: ProduceResponse) {
                // An empty producerId is not written and reads back as "".
                string(writer, 1, value.producerId)
                message(writer, 2, SdpMessage.ADAPTER, value.description)
            }

            override fun read(reader: ProtoReader): ProduceResponse {
                var result = ProduceResponse()
                reader.forEachTag { tag ->
                    when (tag) {
                        1 -> result = result.copy(producerId = STRING.decode(reader))
                        2 -> result = result.copy(description = SdpMessage.ADAPTER.decode(reader))
                        else -> reader.readUnknownField(tag)
                    }
                }
                return result
            }
        }
    }
}

/** Pauses (pause = true) or resumes one of the sender's producers. */
data class ToggleProducerRequest(val producerId: String = "", val pause: Boolean = false) {
    companion object {
        @JvmField
        val ADAPTER = object : EdgeAdapter<ToggleProducerRequest>(ToggleProducerRequest::class, "media.edge.ToggleProducerRequest") {
            override fun write(writer: ProtoWriter, value: ToggleProducerRequest) {
                string(writer, 1, value.producerId)
                // A resume (pause false) writes only the producer id.
                bool(writer, 2, value.pause)
            }

            override fun read(reader: ProtoReader): ToggleProducerRequest {
                var result = ToggleProducerRequest()
                reader.forEachTag { tag ->
                    when (tag) {
                        1 -> result = result.copy(producerId = STRING.decode(reader))
                        2 -> result = result.copy(pause = BOOL.decode(reader))
                        else -> reader.readUnknownField(tag)
                    }
                }
                return result
            }
        }
    }
}

/** Asks for consumers of the given producers; the reply maps each producer id to its consumer id. */
data class ConsumeRequest(val producerIds: List<String> = emptyList()) {
    companion object {
        @JvmField
        val ADAPTER = object : EdgeAdapter<ConsumeRequest>(ConsumeRequest::class, "media.edge.ConsumeRequest") {
            override fun write(writer: ProtoWriter, value: ConsumeRequest) {
                // One tag-1 record is written per id, so an empty list encodes to zero bytes.
                value.producerIds.forEach { STRING.encodeWithTag(writer, 1, it) }
            }

            override fun read(reader: ProtoReader): ConsumeRequest {
                val ids = mutableListOf<String>()
                // Ids are kept in the order received, duplicates included.
                reader.forEachTag { tag -> if (tag == 1) ids.add(STRING.decode(reader)) else reader.readUnknownField(tag) }
                return ConsumeRequest(ids)
            }
        }
    }
}

/** Leaves the media room; every producer and consumer of the peer ends. */
data class LeaveRoomRequest(val reason: String = "") {
    companion object {
        @JvmField
        val ADAPTER = object : EdgeAdapter<LeaveRoomRequest>(LeaveRoomRequest::class, "media.edge.LeaveRoomRequest") {
            // An empty reason is not written and reads back as "".
            override fun write(writer: ProtoWriter, value: LeaveRoomRequest) = string(writer, 1, value.reason)

            override fun read(reader: ProtoReader): LeaveRoomRequest {
                var reason = ""
                reader.forEachTag { tag -> if (tag == 1) reason = STRING.decode(reader) else reader.readUnknownField(tag) }
                return LeaveRoomRequest(reason)
            }
        }
    }
}

/** The reply to a [LeaveRoomRequest]. */
data class LeaveRoomResponse(val status: Boolean = false) {
    companion object {
        @JvmField
        val ADAPTER = object : EdgeAdapter<LeaveRoomResponse>(LeaveRoomResponse::class, "media.edge.LeaveRoomResponse") {
            // A false status writes nothing, so a false reply and an empty body decode the same
            // way.
            override fun write(writer: ProtoWriter, value: LeaveRoomResponse) = bool(writer, 1, value.status)

            override fun read(reader: ProtoReader): LeaveRoomResponse {
                var status = false
                reader.forEachTag { tag -> if (tag == 1) status = BOOL.decode(reader) else reader.readUnknownField(tag) }
                return LeaveRoomResponse(status)
            }
        }
    }
}

/** One producer of a peer as the room sees it. */
data class ProducerState(
    val producerId: String = "",
    val kind: ProducerKind = ProducerKind.AUDIO,
    val paused: Boolean = false,
    val screenShare: Boolean = false,
) {
    companion object {
        @JvmField
        val ADAPTER = object : EdgeAdapter<ProducerState>(ProducerState::class, "media.edge.ProducerState") {
            override fun write(writer: ProtoWriter, value: ProducerState) {
                string(writer, 1, value.producerId)
                // As in ProduceRequest, a kind whose value is 0 is skipped, and a missing tag 2
                // reads back as ProducerKind.AUDIO.
                if (value.kind.value != 0) INT32.encodeWithTag(writer, 2, value.kind.value)
                bool(writer, 3, value.paused)
                bool(writer, 4, value.screenShare)
            }

            override fun read(reader: ProtoReader): ProducerState {
                var result = ProducerState()
                reader.forEachTag { tag ->
                    when (tag) {
                        1 -> result = result.copy(producerId = STRING.decode(reader))
                        2 -> result = result.copy(kind = ProducerKind.fromValue(INT32.decode(reader)))
                        3 -> result = result.copy(paused = BOOL.decode(reader))
                        4 -> result = result.copy(screenShare = BOOL.decode(reader))
                        else -> reader.readUnknownField(tag)
                    }
                }
                return result
            }
        }
    }
}

/** A peer's producer and the peer: the body of the producer create, toggle and close broadcasts. */
open class PeerProducerBroadcast(val peerId: String, val producer: ProducerState?) {
    /** Reads and writes a broadcast made by [make] from the peer id and the producer. */
    class Adapter<B : PeerProducerBroadcast>(type: kotlin.reflect.KClass<B>, private val make: (String, ProducerState?) -> B) :
        EdgeAdapter<B>(type, "media.edge." + type.simpleName) {
        /**
         * Both fields go through the helpers, so an empty peerId and a null producer are omitted.
         */
        override fun write(writer: ProtoWriter, value: B) {
            string(writer, 1, value.peerId)
            message(writer, 2, ProducerState.ADAPTER, value.producer)
        }

        /**
         * The fields are read into locals and handed to make, so the concrete subclass comes from
         * the constructor reference and not from the bytes.
         */
        override fun read(reader: ProtoReader): B {
            var peerId = ""
            var producer: ProducerState? = null
            reader.forEachTag { tag ->
                when (tag) {
                    1 -> peerId = STRING.decode(reader)
                    2 -> producer = ProducerState.ADAPTER.decode(reader)
                    else -> reader.readUnknownField(tag)
                }
            }
            // The three broadcasts have identical bytes. For example,
            // PeerProducerToggleBroadcast.ADAPTER calls ::PeerProducerToggleBroadcast, so the
            // adapter the caller picks is the only thing that decides which subclass comes out.
            return make(peerId, producer)
        }
    }
}

/**
 * Its adapter registers "type.googleapis.com/media.edge.PeerProducerCreateBroadcast", built from
 * the class's simpleName, so renaming the class changes that type URL.
 */
class PeerProducerCreateBroadcast(peerId: String = "", producer: ProducerState? = null) : PeerProducerBroadcast(peerId, producer) {
    companion object {
        @JvmField
        val ADAPTER = Adapter(PeerProducerCreateBroadcast::class, ::PeerProducerCreateBroadcast)
    }
}

/**
 * The type URL likewise follows the class name, here media.edge.PeerProducerToggleBroadcast.
 */
class PeerProducerToggleBroadcast(peerId: String = "", producer: ProducerState? = null) : PeerProducerBroadcast(peerId, producer) {
    companion object {
        @JvmField
        val ADAPTER = Adapter(PeerProducerToggleBroadcast::class, ::PeerProducerToggleBroadcast)
    }
}

/**
 * The type URL likewise follows the class name, here media.edge.PeerProducerCloseBroadcast.
 */
class PeerProducerCloseBroadcast(peerId: String = "", producer: ProducerState? = null) : PeerProducerBroadcast(peerId, producer) {
    companion object {
        @JvmField
        val ADAPTER = Adapter(PeerProducerCloseBroadcast::class, ::PeerProducerCloseBroadcast)
    }
}
