/*
 * These are the peer-level media messages of the join handshake and of the room broadcasts, each a
 * data class with an EdgeAdapter in its companion. Writers emit only non-default fields through
 * the EdgeAdapter helpers. Readers start from a default instance and copy in each tag as it
 * arrives, so missing fields keep their defaults, and unknown tags are skipped and dropped rather
 * than kept. Repeated fields are gathered into lists and attached once reading ends.
 */
package media.edge

import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter

/** Joins the media room under a display name. */
data class PeerJoinRequest(val displayName: String = "", val prejoined: Boolean = false, val roomUuid: String = "") {
    companion object {
        @JvmField
        val ADAPTER = object : EdgeAdapter<PeerJoinRequest>(PeerJoinRequest::class, "media.edge.PeerJoinRequest") {
            // Tags 1 to 3 must match the tags that read uses below. Renumbering one on only one
            // side makes that field silently decode as its default.
            override fun write(writer: ProtoWriter, value: PeerJoinRequest) {
                string(writer, 1, value.displayName)
                bool(writer, 2, value.prejoined)
                string(writer, 3, value.roomUuid)
            }

            override fun read(reader: ProtoReader): PeerJoinRequest {
                // Each known tag replaces result with a copy, so if a tag repeats, the last value
                // read wins.
                var result = PeerJoinRequest()
                reader.forEachTag { tag ->
                    when (tag) {
                        1 -> result = result.copy(displayName = STRING.decode(reader))
                        2 -> result = result.copy(prejoined = BOOL.decode(reader))
                        3 -> result = result.copy(roomUuid = STRING.decode(reader))
                        else -> reader.readUnknownField(tag)
                    }
                }
                return result
            }
        }
    }
}

/** The body of the join-complete request, which has no fields. */
class PeerJoinCompleteRequest {
    companion object {
        @JvmField
        val ADAPTER = object : EdgeAdapter<PeerJoinCompleteRequest>(PeerJoinCompleteRequest::class, "media.edge.PeerJoinCompleteRequest") {
            // Writes no bytes, so the encoded size is 0, and the request nested inside another
            // message becomes a zero-length field.
            override fun write(writer: ProtoWriter, value: PeerJoinCompleteRequest) = Unit

            override fun read(reader: ProtoReader): PeerJoinCompleteRequest {
                // Every tag is skipped, so any fields a sender adds are discarded and the result
                // is always empty.
                reader.forEachTag { reader.readUnknownField(it) }
                return PeerJoinCompleteRequest()
            }
        }
    }
}

/** A peer of the room with its producers. */
data class PeerInfo(
    val peerId: String = "",
    val userId: String? = null,
    val displayName: String = "",
    val producers: List<ProducerState> = emptyList(),
) {
    companion object {
        @JvmField
        val ADAPTER = object : EdgeAdapter<PeerInfo>(PeerInfo::class, "media.edge.PeerInfo") {
            override fun write(writer: ProtoWriter, value: PeerInfo) {
                string(writer, 1, value.peerId)
                // A null or empty userId is not written, and read then leaves it null, so an empty
                // userId that was sent arrives as null.
                string(writer, 2, value.userId)
                string(writer, 3, value.displayName)
                // Each producer becomes its own tag-4 record, in list order; an empty list writes
                // nothing.
                value.producers.forEach { ProducerState.ADAPTER.encodeWithTag(writer, 4, it) }
            }

            override fun read(reader: ProtoReader): PeerInfo {
                var result = PeerInfo()
                val producers = mutableListOf<ProducerState>()
                reader.forEachTag { tag ->
                    when (tag) {
                        1 -> result = result.copy(peerId = STRING.decode(reader))
                        2 -> result = result.copy(userId = STRING.decode(reader))
                        3 -> result = result.copy(displayName = STRING.decode(reader))
                        4 -> producers.add(ProducerState.ADAPTER.decode(reader))
                        else -> reader.readUnknownField(tag)
                    }
                }
                // Producers collect in arrival order and are attached with a single copy at the
                // end, not one copy per producer.
                return result.copy(producers = producers)
            }
        }
    }
}

/** The peers whose media a peer receives: those it hears, and those it must always get. */
data class SelectedPeersResponse(val audioPeers: List<String> = emptyList(), val compulsoryPeers: List<String> = emptyList()) {
    companion object {
        @JvmField
        val ADAPTER = object : EdgeAdapter<SelectedPeersResponse>(SelectedPeersResponse::class, "media.edge.SelectedPeersResponse") {
            override fun write(writer: ProtoWriter, value: SelectedPeersResponse) {
                // Every id becomes its own tag record. For example, audioPeers [a, b] with
                // compulsoryPeers [c] writes tags 1, 1, 2 and reads back the same two lists in the
                // same order.
                value.audioPeers.forEach { STRING.encodeWithTag(writer, 1, it) }
                value.compulsoryPeers.forEach { STRING.encodeWithTag(writer, 2, it) }
            }

            override fun read(reader: ProtoReader): SelectedPeersResponse {
                val audio = mutableListOf<String>()
                val compulsory = mutableListOf<String>()
                reader.forEachTag { tag ->
                    when (tag) {
                        1 -> audio.add(STRING.decode(reader))
                        2 -> compulsory.add(STRING.decode(reader))
                        else -> reader.readUnknownField(tag)
                    }
                }
                return SelectedPeersResponse(audio, compulsory)
            }
        }
    }
}

/** The room's pinned peers. */
data class RoomState(val pinnedPeerIds: List<String> = emptyList()) {
    companion object {
        @JvmField
        val ADAPTER = object : EdgeAdapter<RoomState>(RoomState::class, "media.edge.RoomState") {
            override fun write(writer: ProtoWriter, value: RoomState) = value.pinnedPeerIds.forEach { STRING.encodeWithTag(writer, 1, it) }

            override fun read(reader: ProtoReader): RoomState {
                val ids = mutableListOf<String>()
                // Keeps order and duplicates; no id is filtered out.
                reader.forEachTag { tag -> if (tag == 1) ids.add(STRING.decode(reader)) else reader.readUnknownField(tag) }
                return RoomState(ids)
            }
        }
    }
}

/** The reply to the join-complete request: the room's other peers, the selected peers and the room state. */
data class PeerJoinCompleteResponse(
    val peers: List<PeerInfo> = emptyList(),
    val selectedPeers: SelectedPeersResponse? = null,
    val roomState: RoomState? = null,
) {
    companion object {
        @JvmField
        val ADAPTER = object : EdgeAdapter<PeerJoinCompleteResponse>(PeerJoinCompleteResponse::class, "media.edge.PeerJoinCompleteResponse") {
            override fun write(writer: ProtoWriter, value: PeerJoinCompleteResponse) {
                value.peers.forEach { PeerInfo.ADAPTER.encodeWithTag(writer, 1, it) }
                // A null selectedPeers or roomState is omitted, and read leaves it null.
                message(writer, 2, SelectedPeersResponse.ADAPTER, value.selectedPeers)
                message(writer, 3, RoomState.ADAPTER, value.roomState)
            }

            override fun read(reader: ProtoReader): PeerJoinCompleteResponse {
                val peers = mutableListOf<PeerInfo>()
                var result = PeerJoinCompleteResponse()
                reader.forEachTag { tag ->
                    when (tag) {
                        1 -> peers.add(PeerInfo.ADAPTER.decode(reader))
                        // If tag 2 or 3 appears twice, the later message replaces the earlier one
                        // rather than being merged into it.
                        2 -> result = result.copy(selectedPeers = SelectedPeersResponse.ADAPTER.decode(reader))
                        3 -> result = result.copy(roomState = RoomState.ADAPTER.decode(reader))
                        else -> reader.readUnknownField(tag)
                    }
                }
                // Peers are attached last, so the copies made for tags 2 and 3 do not lose them.
                return result.copy(peers = peers)
            }
        }
    }
}

/** A peer that left the room. */
data class PeerLeaveBroadcast(val peerId: String = "") {
    companion object {
        @JvmField
        val ADAPTER = object : EdgeAdapter<PeerLeaveBroadcast>(PeerLeaveBroadcast::class, "media.edge.PeerLeaveBroadcast") {
            // An empty peerId is not written, so such a broadcast encodes to zero bytes and reads
            // back with an empty peerId.
            override fun write(writer: ProtoWriter, value: PeerLeaveBroadcast) = string(writer, 1, value.peerId)

            override fun read(reader: ProtoReader): PeerLeaveBroadcast {
                var peerId = ""
                reader.forEachTag { tag -> if (tag == 1) peerId = STRING.decode(reader) else reader.readUnknownField(tag) }
                return PeerLeaveBroadcast(peerId)
            }
        }
    }
}

/** The peer pinned for everyone; an empty id unpins. */
data class GlobalPeerPinningBroadcast(val peerId: String = "") {
    companion object {
        @JvmField
        val ADAPTER = object : EdgeAdapter<GlobalPeerPinningBroadcast>(GlobalPeerPinningBroadcast::class, "media.edge.GlobalPeerPinningBroadcast") {
            // An unpin has an empty id, so it encodes to zero bytes and reads back as "". An unpin
            // and a broadcast with no body therefore decode to the same value.
            override fun write(writer: ProtoWriter, value: GlobalPeerPinningBroadcast) = string(writer, 1, value.peerId)

            override fun read(reader: ProtoReader): GlobalPeerPinningBroadcast {
                var peerId = ""
                reader.forEachTag { tag -> if (tag == 1) peerId = STRING.decode(reader) else reader.readUnknownField(tag) }
                return GlobalPeerPinningBroadcast(peerId)
            }
        }
    }
}
