/*
 * Declares the media server requests as suspend calls, each taking one request message from
 * media.edge or media.transport. Five of them (closeProducer, createTransport, leaveRoom, consume,
 * produce) return a nullable response. The other four return nothing, so a caller learns only that
 * the call finished.
 */
package app.hive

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

/** The media server's requests, over the socket service. */
interface HiveSFUSocketHandler {
    suspend fun toggleConsumer(request: ToggleConsumerRequest)
    suspend fun closeProducer(request: CloseProducerRequest): CloseProducerResponse?
    suspend fun renegotitateSessionDescription(request: RenegotiateSessionDescriptionRequest)
    /**
     * The response is nullable, so a caller that needs the created transport must handle a null
     * answer before using it.
     */
    suspend fun createTransport(request: CreateTransportRequest): CreateTransportResponse?
    suspend fun toggleProducer(request: ToggleProducerRequest)
    suspend fun closeConsumer(request: ConsumerCloseRequest)
    suspend fun leaveRoom(request: LeaveRoomRequest): LeaveRoomResponse?
    suspend fun consume(request: ConsumeRequest): ConsumePeerResponse?
    suspend fun produce(request: ProduceRequest): ProduceResponse?
}
