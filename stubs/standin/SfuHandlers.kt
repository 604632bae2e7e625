// Part of the stand-in meeting server (MeetingServer.kt): the media server's (SFU) requests.
// Each peer has a publisher connection, which answers the offers of the peer's send transport,
// and a subscriber connection, which offers the peer the tracks it consumes. SDP comes from the
// project's WebRTC wrapper over the engine stand-in; producers and consumers are kept per room.
package standin

import kotlinx.coroutines.runBlocking
import media.ConsumerIdsMap
import media.edge.CloseProducerRequest
import media.edge.CloseProducerResponse
import media.edge.ConsumePeerResponse
import media.edge.ConsumeRequest
import media.edge.ConsumerCloseRequest
import media.edge.LeaveRoomRequest
import media.edge.ProduceResponse
import media.edge.PeerInfo
import media.edge.PeerJoinCompleteResponse
import media.edge.PeerJoinRequest
import media.edge.PeerProducerCloseBroadcast
import media.edge.PeerProducerCreateBroadcast
import media.edge.PeerProducerToggleBroadcast
import media.edge.ProduceRequest
import media.edge.ProducerState
import media.edge.SelectedPeersDiffEntry
import media.edge.SelectedPeersDiffResponse
import media.edge.SelectedPeersResponse
import media.edge.ToggleConsumerRequest
import media.edge.ToggleProducerRequest
import media.edge.LeaveRoomResponse
import media.producer.ProducerKind
import media.transport.CreateTransportRequest
import media.transport.CreateTransportResponse
import media.transport.RenegotiateSessionDescriptionRequest
import sdp.SdpMessage
import sdp.SdpTarget
import socketservice.SocketEvent
import standin.MeetingServer.Peer
import standin.MeetingServer.Reply
import webrtc.engine.NativeTrack
import webrtc.events.MediaKind
import webrtc.events.MediaTrack
import webrtc.events.OfferOptions
import webrtc.events.PeerConnection
import webrtc.events.RtcConfiguration
import webrtc.events.SdpType
import webrtc.events.SessionDescription
import webrtc.events.StreamInfo
import webrtc.events.TransceiverDirection
import webrtc.events.TransceiverInit
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/** The media state of one peer on the server. */
private class Media {
    val publisher = PeerConnection(RtcConfiguration())
    val subscriber = PeerConnection(RtcConfiguration())
    val producers = ConcurrentHashMap<String, ProducerState>()
    /** Consumer id to the producer it receives; the consumer's track has the consumer's id. */
    val consumers = ConcurrentHashMap<String, String>()
    val paused = ConcurrentHashMap.newKeySet<String>()
}

private val media = ConcurrentHashMap<Peer, Media>()

private fun Peer.media(): Media = media.getOrPut(this) { Media() }

private fun answer(connection: PeerConnection, offer: SdpMessage): SessionDescription = runBlocking {
    connection.setRemoteDescription(SessionDescription(SdpType.Offer, offer.sdp))
    connection.createAnswer(OfferOptions()).also { connection.setLocalDescription(it) }
}

private fun SessionDescription.message(target: SdpTarget) = SdpMessage(target, type.name.lowercase(), sdp)

/** The other peers of the room that publish, in the order in which their first producer came. */
private fun Peer.publishing(): List<Peer> = room.peers.values.filter { it.joined && media[it]?.producers?.isNotEmpty() == true }

/** Tells the other peers a producer's change, and the selected peers' diff when the peer starts or stops publishing. */
private fun Peer.tell(event: Int, bytes: ByteArray, publishedBefore: Boolean) {
    val others = room.others(this)
    others.forEach { it.sendSocket(event, bytes) }
    val publishing = media[this]?.producers?.isNotEmpty() == true
    if (publishing != publishedBefore) {
        // A peer that starts publishing takes the next priority; one that stops gets -1 (removed).
        val priority = if (publishing) publishing().indexOf(this) + 1 else -1
        val diff = SelectedPeersDiffResponse(listOf(SelectedPeersDiffEntry(id, priority)))
        others.forEach { it.sendSocket(SocketEvent.RoomEvent.SELECTED_PEER_DIFF.id, SelectedPeersDiffResponse.ADAPTER.encode(diff)) }
    }
}

private fun Peer.closeProducer(producerId: String) {
    val before = media().producers.isNotEmpty()
    val producer = media().producers.remove(producerId) ?: return
    room.peers.values.forEach { other -> media[other]?.consumers?.values?.removeAll { it == producerId } }
    tell(SocketEvent.RoomEvent.PEER_PRODUCER_CLOSE_BROADCAST.id, PeerProducerCloseBroadcast.ADAPTER.encode(PeerProducerCloseBroadcast(id, producer)), before)
}

internal fun MeetingServer.registerSfuRequests() {
    // The media join's end: the room's other peers with their producers, and the peers to hear
    // (those with an unpaused microphone) and to always receive (those sharing a screen).
    onSocketRequest(SocketEvent.RoomEvent.SELF_JOIN_COMPLETE.id) { peer, _ ->
        if (!peer.joined) return@onSocketRequest Reply.Rejected("not joined")
        val others = peer.room.others(peer)
        val peers = others.map { other ->
            val name = runCatching { PeerJoinRequest.ADAPTER.decode(other.info).displayName }.getOrDefault("")
            PeerInfo(other.id, null, name, media[other]?.producers?.values?.toList() ?: emptyList())
        }
        val audio = peers.filter { info -> info.producers.any { it.kind == ProducerKind.AUDIO && !it.paused } }.map { it.peerId }
        val screens = peers.filter { info -> info.producers.any { it.screenShare } }.map { it.peerId }
        Reply.Answer(PeerJoinCompleteResponse.ADAPTER.encode(PeerJoinCompleteResponse(peers, SelectedPeersResponse(audio, screens))))
    }
    onSocketRequest(SocketEvent.Event.CREATE_WEBRTC_TRANSPORT.id) { peer, message ->
        val request = CreateTransportRequest.ADAPTER.decode(message.payload!!)
        val connection = if (request.consuming) peer.media().subscriber else peer.media().publisher
        val answer = request.description?.let { answer(connection, it).message(if (request.consuming) SdpTarget.SUBSCRIBER else SdpTarget.PUBLISHER) }
        val transportId = (if (request.consuming) "recv-" else "send-") + peer.id
        Reply.Answer(CreateTransportResponse.ADAPTER.encode(CreateTransportResponse(transportId, answer)))
    }
    onSocketRequest(SocketEvent.Event.PRODUCE.id) { peer, message ->
        if (!peer.joined) return@onSocketRequest Reply.Rejected("not joined")
        val request = ProduceRequest.ADAPTER.decode(message.payload!!)
        val offer = request.description ?: return@onSocketRequest Reply.Rejected("no offer")
        val answer = answer(peer.media().publisher, offer)
        val producer = ProducerState(UUID.randomUUID().toString(), request.kind, request.paused, request.screenShare)
        val before = peer.media().producers.isNotEmpty()
        peer.media().producers[producer.producerId] = producer
        peer.tell(SocketEvent.RoomEvent.PEER_PRODUCER_CREATE_BROADCAST.id, PeerProducerCreateBroadcast.ADAPTER.encode(PeerProducerCreateBroadcast(peer.id, producer)), before)
        Reply.Answer(ProduceResponse.ADAPTER.encode(ProduceResponse(producer.producerId, answer.message(SdpTarget.PUBLISHER))))
    }
    onSocketRequest(SocketEvent.Event.TOGGLE_PRODUCER.id) { peer, message ->
        val request = ToggleProducerRequest.ADAPTER.decode(message.payload!!)
        val producer = peer.media().producers.computeIfPresent(request.producerId) { _, it -> it.copy(paused = request.pause) }
            ?: return@onSocketRequest Reply.Rejected("unknown producer")
        peer.tell(SocketEvent.RoomEvent.PEER_PRODUCER_TOGGLE_BROADCAST.id, PeerProducerToggleBroadcast.ADAPTER.encode(PeerProducerToggleBroadcast(peer.id, producer)), true)
        Reply.None
    }
    onSocketRequest(SocketEvent.Event.CLOSE_PRODUCER.id) { peer, message ->
        val request = CloseProducerRequest.ADAPTER.decode(message.payload!!)
        if (!peer.media().producers.containsKey(request.producer_id)) return@onSocketRequest Reply.Rejected("unknown producer")
        val answer = request.description?.let { answer(peer.media().publisher, it) }
        peer.closeProducer(request.producer_id)
        Reply.Answer(CloseProducerResponse.ADAPTER.encode(CloseProducerResponse(answer?.message(SdpTarget.PUBLISHER))))
    }
    onSocketRequest(SocketEvent.Event.CONSUME.id) { peer, message ->
        val request = ConsumeRequest.ADAPTER.decode(message.payload!!)
        val owners = request.producerIds.map { id -> peer.room.others(peer).firstOrNull { media[it]?.producers?.containsKey(id) == true } }
        // A producer that no other joined peer of the room has is refused.
        if (!peer.joined || request.producerIds.isEmpty() || owners.any { it == null }) {
            return@onSocketRequest Reply.Answer(ConsumePeerResponse.ADAPTER.encode(ConsumePeerResponse(false)))
        }
        val subscriber = peer.media().subscriber
        val ids = request.producerIds.zip(owners).associate { (producerId, owner) ->
            val producer = media.getValue(owner!!).producers.getValue(producerId)
            val consumerId = UUID.randomUUID().toString()
            val kind = if (producer.kind == ProducerKind.AUDIO) MediaKind.Audio else MediaKind.Video
            val track = MediaTrack.of(NativeTrack(consumerId, kind.name.lowercase()))
            subscriber.addTransceiver(track, kind, TransceiverInit(TransceiverDirection.SendOnly, listOf(StreamInfo(owner.id))))
            peer.media().consumers[consumerId] = producerId
            producerId to consumerId
        }
        // The new tracks reach the peer through an offer on its receive transport.
        val offer = runBlocking { subscriber.createOffer(OfferOptions()).also { subscriber.setLocalDescription(it) } }
        val renegotiation = RenegotiateSessionDescriptionRequest("recv-" + peer.id, offer.message(SdpTarget.SUBSCRIBER))
        peer.sendSocket(SocketEvent.Event.RENEGOTIATE_SESSION_DESCRIPTION.id, RenegotiateSessionDescriptionRequest.ADAPTER.encode(renegotiation))
        Reply.Answer(ConsumePeerResponse.ADAPTER.encode(ConsumePeerResponse(true, ConsumerIdsMap(ids))))
    }
    onSocketRequest(SocketEvent.Event.RENEGOTIATE_SESSION_DESCRIPTION.id) { peer, message ->
        val request = RenegotiateSessionDescriptionRequest.ADAPTER.decode(message.payload!!)
        val answer = request.description ?: return@onSocketRequest Reply.None
        runBlocking { peer.media().subscriber.setRemoteDescription(SessionDescription(SdpType.Answer, answer.sdp)) }
        Reply.None
    }
    onSocketRequest(SocketEvent.Event.TOGGLE_CONSUMER.id) { peer, message ->
        val request = ToggleConsumerRequest.ADAPTER.decode(message.payload!!)
        if (peer.media().consumers.containsKey(request.consumer_id)) {
            if (request.pause) peer.media().paused.add(request.consumer_id) else peer.media().paused.remove(request.consumer_id)
        }
        Reply.None
    }
    onSocketRequest(SocketEvent.Event.CLOSE_CONSUMER.id) { peer, message ->
        ConsumerCloseRequest.ADAPTER.decode(message.payload!!).consumer_ids.forEach {
            peer.media().consumers.remove(it)
            peer.media().paused.remove(it)
        }
        Reply.None
    }
    onSocketRequest(SocketEvent.Event.LEAVE_ROOM.id) { peer, _ ->
        peer.leaveMedia()
        Reply.Answer(LeaveRoomResponse.ADAPTER.encode(LeaveRoomResponse(true)))
    }
}

/** The peer's media leaves the room (LEAVE_ROOM, or both connections gone): its producers close, as the others are told. */
internal fun Peer.leaveMedia() {
    media[this]?.producers?.keys?.toList()?.forEach { closeProducer(it) }
    media.remove(this)?.let { it.publisher.close(); it.subscriber.close() }
}

/** The media state of the peer's consumers, for a test's look: consumer id to whether it is paused. */
internal fun MeetingServer.consumersOf(peerId: String): Map<String, Boolean> =
    rooms.values.firstNotNullOfOrNull { room -> room.peers[peerId] }?.let { peer ->
        media[peer]?.consumers?.keys?.associateWith { it in media.getValue(peer).paused }
    } ?: emptyMap()
