/*
 * Carries one peer's stage change as a protobuf message. encode() hands the message to ADAPTER,
 * which writes the peer id as field 1 and the stage number as field 2; decode() rebuilds the
 * message field by field. StageType maps each stage to the number that goes on the wire.
 */
package peermessages

import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import socketproto.MessageAdapter

/** A peer's place relative to the stage, as the socket service sends it (field value = number). */
enum class StageType(val value: Int) {
    STAGE_TYPE_UNSPECIFIED(0),
    STAGE_TYPE_ON_STAGE(1),
    STAGE_TYPE_APPROVED_STAGE(2),
    STAGE_TYPE_REQUESTED_STAGE(3),
    STAGE_TYPE_OFF_STAGE(4),
}

/** A peer's stage status changed (socketservice.SocketEvent.Stage.PEER_STAGE_STATUS_UPDATE). */
class PeerStatusUpdate(val peerId: String, val stageType: StageType?) {
    fun encode(): ByteArray = ADAPTER.encode(this)

    companion object {
        @JvmField
        val ADAPTER = object : MessageAdapter<PeerStatusUpdate>(PeerStatusUpdate::class) {
            override fun write(writer: ProtoWriter, value: PeerStatusUpdate) {
                // Field 1 is written even when peerId is empty.
                STRING.encodeWithTag(writer, 1, value.peerId)
                // A null stageType writes no field 2, so the decoder reads it back as null.
                value.stageType?.let { INT32.encodeWithTag(writer, 2, it.value) }
            }

            override fun decode(reader: ProtoReader): PeerStatusUpdate {
                // peerId stays empty when field 1 never arrives.
                var peerId = ""
                var stageType: StageType? = null
                reader.forEachTag { tag ->
                    when (tag) {
                        1 -> peerId = STRING.decode(reader)
                        // A number with no matching StageType, such as 7, decodes to a null
                        // stageType and does not fail.
                        2 -> INT32.decode(reader).let { number -> stageType = StageType.entries.firstOrNull { it.value == number } }
                        else -> reader.readUnknownField(tag)
                    }
                }
                return PeerStatusUpdate(peerId, stageType)
            }
        }

        fun parser(): MessageAdapter<PeerStatusUpdate> = ADAPTER
    }
}

