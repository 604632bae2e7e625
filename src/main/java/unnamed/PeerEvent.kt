package unnamed

import io.socket.engineio.client.Transport

/** Options for one engine.io transport: the library's options and whether JSONP polling is allowed. */
class PeerEvent : Transport.Options() {
    var jsonp: Boolean? = null

    /** Ties these options to the engine.io socket that the transport serves. */
    fun forSocket(connection: SocketConnection): PeerEvent = apply { socket = connection }
}

/** The engine.io client socket that a transport carries packets for. */
typealias SocketConnection = io.socket.engineio.client.Socket

/** An engine.io transport: it emits the packets that arrive over it. */
typealias EventSource = Transport
