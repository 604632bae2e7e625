/*
 * Sends SFU signalling requests over a socket. Each request is encoded with its generated ADAPTER
 * and tagged with a SocketEvent id. Toggle, close-consumer and renegotiate calls use send and
 * return nothing. Transport creation, leave room, close producer, consume and produce use
 * sendForResponse and decode the reply bytes into their response type. Every method catches any
 * Exception, logs it and does not rethrow, so callers get either no effect or a null result, never
 * an error.
 */
package app.hive

import socketservice.SocketEvent
import socketservice.SocketService
import media.edge.CloseProducerRequest
import media.edge.CloseProducerResponse
import media.edge.ConsumePeerResponse
import media.edge.ConsumeRequest
import media.edge.ConsumerCloseRequest
import media.edge.LeaveRoomRequest
import media.edge.ProduceResponse
import media.edge.ProduceRequest
import media.edge.ToggleConsumerRequest
import media.edge.ToggleProducerRequest
import media.edge.LeaveRoomResponse
import media.transport.CreateTransportRequest
import media.transport.CreateTransportResponse
import media.transport.RenegotiateSessionDescriptionRequest
import observability.Logger

class DefaultHiveSFUSocketHandler(private val socketService: SocketService) : HiveSFUSocketHandler {
    /**
     * Nothing is awaited back, so the caller cannot tell whether the server applied the toggle; a
     * send failure shows up only as a log line.
     */
    override suspend fun toggleConsumer(request: ToggleConsumerRequest) {
        try {
            socketService.send(
                SocketEvent.Event.TOGGLE_CONSUMER.id,
                ToggleConsumerRequest.ADAPTER.encode(request)
            )
        } catch (e: Exception) {
            Logger.error("HiveSocketHandler: Error on toggle consumer: ${e.message}")
        }
    }

    /**
     * Same fire-and-forget pattern as toggleConsumer, under the RENEGOTIATE_SESSION_DESCRIPTION
     * event id.
     */
    override suspend fun renegotitateSessionDescription(request: RenegotiateSessionDescriptionRequest) {
        try {
            socketService.send(
                SocketEvent.Event.RENEGOTIATE_SESSION_DESCRIPTION.id,
                RenegotiateSessionDescriptionRequest.ADAPTER.encode(request)
            )
        } catch (e: Exception) {
            Logger.error("HiveSocketHandler: Error on renegotitate session description: ${e.message}")
        }
    }

    override suspend fun createTransport(request: CreateTransportRequest): CreateTransportResponse? {
        // Stays null unless decoding succeeds, so a failure in sending, in the null check or in
        // decoding all return null.
        var response: CreateTransportResponse? = null
        try {
            val result = socketService.sendForResponse(
                SocketEvent.Event.CREATE_WEBRTC_TRANSPORT.id,
                CreateTransportRequest.ADAPTER.encode(request)
            )
            // A null reply makes result!! throw a NullPointerException, which the catch below
            // logs, so a missing reply and a malformed reply both end as null.
            response = CreateTransportResponse.ADAPTER.decode(result!!)
        } catch (e: Exception) {
            // Only the exception message is logged, so the failing step (send, null reply or
            // decode) must be inferred from that text.
            Logger.error("HiveSocketHandler: Error on create transport: ${e.message}")
        }
        return response
    }

    /**
     * Mirrors toggleConsumer for producers: the encoded request is sent and no reply is read.
     */
    override suspend fun toggleProducer(request: ToggleProducerRequest) {
        try {
            socketService.send(
                SocketEvent.Event.TOGGLE_PRODUCER.id,
                ToggleProducerRequest.ADAPTER.encode(request)
            )
        } catch (e: Exception) {
            Logger.error("HiveSocketHandler: Error on toggle producer: ${e.message}")
        }
    }

    /**
     * No response is decoded, so closing a consumer reports nothing back to the caller, even on
     * success.
     */
    override suspend fun closeConsumer(request: ConsumerCloseRequest) {
        try {
            socketService.send(
                SocketEvent.Event.CLOSE_CONSUMER.id,
                ConsumerCloseRequest.ADAPTER.encode(request)
            )
        } catch (e: Exception) {
            Logger.error("HiveSocketHandler: Error on close consumer: ${e.message}")
        }
    }

    override suspend fun leaveRoom(request: LeaveRoomRequest): LeaveRoomResponse? {
        var response: LeaveRoomResponse? = null
        try {
            val result = socketService.sendForResponse(
                SocketEvent.Event.LEAVE_ROOM.id,
                LeaveRoomRequest.ADAPTER.encode(request)
            )
            // The leave-room reply is decoded as a LeaveRoomResponse. A
            // null or undecodable reply yields null.
            response = LeaveRoomResponse.ADAPTER.decode(result!!)
        } catch (e: Exception) {
            Logger.error("HiveSocketHandler: Error on leave room: ${e.message}")
        }
        return response
    }

    /**
     * Same request/reply pattern as createTransport, using the CLOSE_PRODUCER event id and
     * CloseProducerResponse decoding.
     */
    override suspend fun closeProducer(request: CloseProducerRequest): CloseProducerResponse? {
        var response: CloseProducerResponse? = null
        try {
            val result = socketService.sendForResponse(
                SocketEvent.Event.CLOSE_PRODUCER.id,
                CloseProducerRequest.ADAPTER.encode(request)
            )
            response = CloseProducerResponse.ADAPTER.decode(result!!)
        } catch (e: Exception) {
            Logger.error("HiveSocketHandler: Error on close producer: ${e.message}")
        }
        return response
    }

    /**
     * The reply is decoded as ConsumePeerResponse, so the request and response type names do not
     * pair one-to-one as in the other methods.
     */
    override suspend fun consume(request: ConsumeRequest): ConsumePeerResponse? {
        var response: ConsumePeerResponse? = null
        try {
            val result = socketService.sendForResponse(
                SocketEvent.Event.CONSUME.id,
                ConsumeRequest.ADAPTER.encode(request)
            )
            response = ConsumePeerResponse.ADAPTER.decode(result!!)
        } catch (e: Exception) {
            Logger.error("HiveSocketHandler: Error on consume: ${e.message}")
        }
        return response
    }

    override suspend fun produce(request: ProduceRequest): ProduceResponse? {
        var response: ProduceResponse? = null
        try {
            val result = socketService.sendForResponse(
                SocketEvent.Event.PRODUCE.id,
                ProduceRequest.ADAPTER.encode(request)
            )
            // A null result from produce means the exchange failed somewhere; callers cannot
            // distinguish a server rejection from a transport error.
            response = ProduceResponse.ADAPTER.decode(result!!)
        } catch (e: Exception) {
            Logger.error("HiveSocketHandler: Error on produce: ${e.message}")
        }
        return response
    }
}
