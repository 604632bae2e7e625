package unnamed

import io.socket.engineio.client.Socket
import io.socket.engineio.client.Transport

/** Options for one engine.io transport: the library's options and whether JSONP polling is allowed. */
class TransportOptions : Transport.Options() {
    var jsonp: Boolean? = null

    /** Ties these options to the engine.io socket that the transport serves. */
    fun forSocket(connection: Socket): TransportOptions = apply { socket = connection }
}
