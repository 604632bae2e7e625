package unnamed

import io.socket.engineio.client.Socket
import io.socket.engineio.client.transports.PollingXHR

/** The engine.io HTTP long-polling transport of [socket]. */
class PollingTransport(options: TransportOptions, socket: Socket) : PollingXHR(options.forSocket(socket))
