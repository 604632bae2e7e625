package app.media

import kotlinx.coroutines.flow.FlowCollector

private class TransportEventCollector<T>(private val transport: MediaSoupTransport) :
    FlowCollector<TransportEvent> {
    private var _transport: MediaSoupTransport = transport
    override suspend fun emit(value: TransportEvent) {
        when (value.name) {
            "@connect" -> {
                // The data must be present and hold "dtlsParameters"; otherwise the cast fails and
                // throws.
                var dtlsParameters: DtlsParameters = value.data?.get("dtlsParameters") as DtlsParameters
                // This is stored before the pending check, so the parameters are kept even when no
                // "connect" is emitted.
                _transport.storeDtlsParameters(dtlsParameters)
                if (_transport.isConnectionPending()) return
                _transport.eventFlow.emit(
                    TransportEvent("connect", mapOf("dtlsParameters" to _transport.localDtlsParameters()))
                )
            }
            "@connectionstatechange" -> {
                val connectionState: String = value.data?.get("state") as String
                // A repeated state is dropped, and nothing is emitted or logged.
                if (connectionState == _transport.lastConnectionState()) return
                _transport.eventFlow.emit(
                    TransportEvent("connectionstatechange", mapOf("state" to connectionState))
                )
                _transport.logger().log("MEDIASOUP: Transport: connection state changed to $connectionState")
            }
        }
    }
}


// Tells whether the event is the "returnProduce" event
private class ProduceReturnData {
    suspend operator fun invoke(event: TransportEvent): Boolean {
        return (event.name == "returnProduce")
    }
}
