/*
 * Holds the socket service's room messages with hand-written Wire adapters: each companion ADAPTER
 * writes the fields under fixed tag numbers and reads them back by tag. Nested messages go through
 * the inner type's ADAPTER, so JoinRoomRequest carries a RoomPeer and JoinRoomResponse carries a
 * JoinedPeer. Reads start from the defaults, so a field missing from the bytes keeps its default.
 * Unknown tags are read past and not kept in the result, because the value forEachTag returns is
 * dropped.
 */
package socket.room

import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import media.edge.EdgeAdapter

/** A peer as the socket service's room knows it. */
data class RoomPeer(val peerId: String = "", val userId: String = "", val displayName: String = "") {
    companion object {
        @JvmField
        val ADAPTER = object : EdgeAdapter<RoomPeer>(RoomPeer::class, "socket.room.RoomPeer") {
            // Tags 1 to 3 are peerId, userId and displayName, and read below must use the same
            // numbers; otherwise a written peer reads back with its fields swapped or empty.
            override fun write(writer: ProtoWriter, value: RoomPeer) {
                string(writer, 1, value.peerId)
                string(writer, 2, value.userId)
                string(writer, 3, value.displayName)
            }

            // Each known tag replaces one field of a copy, so when a tag appears twice the last
            // value wins: tag 3 "A" followed by tag 3 "B" gives displayName "B".
            override fun read(reader: ProtoReader): RoomPeer {
                var result = RoomPeer()
                reader.forEachTag { tag ->
                    when (tag) {
                        1 -> result = result.copy(peerId = STRING.decode(reader))
                        2 -> result = result.copy(userId = STRING.decode(reader))
                        3 -> result = result.copy(displayName = STRING.decode(reader))
                        else -> reader.readUnknownField(tag)
                    }
                }
                return result
            }
        }
    }
}

/** Joins the socket service's room (JOIN_ROOM) as this peer. */
data class JoinRoomRequest(val peer: RoomPeer? = null, val roomName: String = "") {
    companion object {
        @JvmField
        val ADAPTER = object : EdgeAdapter<JoinRoomRequest>(JoinRoomRequest::class, "socket.room.JoinRoomRequest") {
            override fun write(writer: ProtoWriter, value: JoinRoomRequest) {
                message(writer, 1, RoomPeer.ADAPTER, value.peer)
                string(writer, 2, value.roomName)
            }

            override fun read(reader: ProtoReader): JoinRoomRequest {
                var result = JoinRoomRequest()
                // The peer is decoded whole by RoomPeer.ADAPTER; a second tag 1 replaces the first
                // peer rather than merging with it.
                reader.forEachTag { tag ->
                    when (tag) {
                        1 -> result = result.copy(peer = RoomPeer.ADAPTER.decode(reader))
                        2 -> result = result.copy(roomName = STRING.decode(reader))
                        else -> reader.readUnknownField(tag)
                    }
                }
                return result
            }
        }
    }
}

/** The answer to JOIN_ROOM: self as admitted (or waitlisted), and the ids of the peers already in. */
data class JoinRoomResponse(val peer: JoinedPeer? = null, val peerIds: List<String> = emptyList()) {
    /** Self in the room; waitlisted until a host admits it. */
    data class JoinedPeer(val peerId: String = "", val waitlisted: Boolean = false) {
        companion object {
            @JvmField
            val ADAPTER = object : EdgeAdapter<JoinedPeer>(JoinedPeer::class, "socket.room.JoinedPeer") {
                override fun write(writer: ProtoWriter, value: JoinedPeer) {
                    string(writer, 1, value.peerId)
                    bool(writer, 2, value.waitlisted)
                }

                override fun read(reader: ProtoReader): JoinedPeer {
                    var result = JoinedPeer()
                    reader.forEachTag { tag ->
                        when (tag) {
                            1 -> result = result.copy(peerId = STRING.decode(reader))
                            2 -> result = result.copy(waitlisted = BOOL.decode(reader))
                            else -> reader.readUnknownField(tag)
                        }
                    }
                    return result
                }
            }
        }
    }

    companion object {
        @JvmField
        val ADAPTER = object : EdgeAdapter<JoinRoomResponse>(JoinRoomResponse::class, "socket.room.JoinRoomResponse") {
            override fun write(writer: ProtoWriter, value: JoinRoomResponse) {
                message(writer, 1, JoinedPeer.ADAPTER, value.peer)
                // peerIds goes out as one tag-2 string per id, in list order, and an empty list
                // writes no tag 2 at all.
                value.peerIds.forEach { STRING.encodeWithTag(writer, 2, it) }
            }

            // Unlike the reads above, this one collects into locals. Each tag 2 appends, so ids
            // ["p1","p2"] written above come back as ["p1","p2"], and bytes with no tag 2 give an
            // empty list.
            override fun read(reader: ProtoReader): JoinRoomResponse {
                var peer: JoinedPeer? = null
                val ids = mutableListOf<String>()
                reader.forEachTag { tag ->
                    when (tag) {
                        1 -> peer = JoinedPeer.ADAPTER.decode(reader)
                        2 -> ids.add(STRING.decode(reader))
                        else -> reader.readUnknownField(tag)
                    }
                }
                return JoinRoomResponse(peer, ids)
            }
        }
    }
}

/** The answer to GET_ROOM_INFO. */
data class GetRoomInfoResponse(val room: RoomInfo? = null) {
    /** When the room was created, in seconds since the epoch. */
    data class RoomInfo(val createdAt: Long = 0) {
        companion object {
            @JvmField
            val ADAPTER = object : EdgeAdapter<RoomInfo>(RoomInfo::class, "socket.room.RoomInfo") {
                override fun write(writer: ProtoWriter, value: RoomInfo) {
                    // Zero is not written, so a room created at 0 and a room with no time both
                    // read back as createdAt 0.
                    if (value.createdAt != 0L) INT64.encodeWithTag(writer, 1, value.createdAt)
                }

                override fun read(reader: ProtoReader): RoomInfo {
                    var createdAt = 0L
                    reader.forEachTag { tag -> if (tag == 1) createdAt = INT64.decode(reader) else reader.readUnknownField(tag) }
                    return RoomInfo(createdAt)
                }
            }
        }
    }

    companion object {
        @JvmField
        val ADAPTER = object : EdgeAdapter<GetRoomInfoResponse>(GetRoomInfoResponse::class, "socket.room.GetRoomInfoResponse") {
            override fun write(writer: ProtoWriter, value: GetRoomInfoResponse) = message(writer, 1, RoomInfo.ADAPTER, value.room)

            override fun read(reader: ProtoReader): GetRoomInfoResponse {
                var room: RoomInfo? = null
                // room stays null when the bytes hold no tag 1, so callers must handle a reply
                // without a room.
                reader.forEachTag { tag -> if (tag == 1) room = RoomInfo.ADAPTER.decode(reader) else reader.readUnknownField(tag) }
                return GetRoomInfoResponse(room)
            }
        }
    }
}

/** A message broadcast to the room; its payload is JSON text. */
data class BroadcastMessage(val payload: String = "") {
    companion object {
        @JvmField
        val ADAPTER = object : EdgeAdapter<BroadcastMessage>(BroadcastMessage::class, "socket.room.BroadcastMessage") {
            override fun write(writer: ProtoWriter, value: BroadcastMessage) = string(writer, 1, value.payload)

            override fun read(reader: ProtoReader): BroadcastMessage {
                var payload = ""
                // Only tag 1 is read. An absent payload gives the empty string rather than null,
                // and the JSON text is not parsed here.
                reader.forEachTag { tag -> if (tag == 1) payload = STRING.decode(reader) else reader.readUnknownField(tag) }
                return BroadcastMessage(payload)
            }
        }
    }
}
