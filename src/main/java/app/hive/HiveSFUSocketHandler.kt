package app.hive

import media.edge.CloseProducerRequest
import media.edge.CloseProducerResponse
import media.edge.ToggleConsumerRequest

/** The media server's requests, over the socket service. */
interface HiveSFUSocketHandler {
    suspend fun toggleConsumer(request: ToggleConsumerRequest)
    suspend fun closeProducer(request: CloseProducerRequest): CloseProducerResponse?
}
