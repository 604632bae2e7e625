package app.proto

import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import media.edge.EdgeAdapter
import socket.room.RoomPeer

/**
 * A peer that joined the socket service's room (PEER_JOINED_BROADCAST): the room passes on the
 * peer of its JOIN_ROOM request, so field 1 is that request's RoomPeer.
 */
data class PeerJoinBroadcast(val participant: RoomPeer? = null) {
    companion object {
        @JvmField
        val ADAPTER = object : EdgeAdapter<PeerJoinBroadcast>(PeerJoinBroadcast::class, "app.proto.PeerJoinBroadcast") {
            override fun write(writer: ProtoWriter, value: PeerJoinBroadcast) = message(writer, 1, RoomPeer.ADAPTER, value.participant)

            override fun read(reader: ProtoReader): PeerJoinBroadcast {
                var participant: RoomPeer? = null
                reader.forEachTag { tag -> if (tag == 1) participant = RoomPeer.ADAPTER.decode(reader) else reader.readUnknownField(tag) }
                return PeerJoinBroadcast(participant)
            }
        }
    }
}
