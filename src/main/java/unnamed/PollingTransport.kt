package unnamed

import io.socket.engineio.client.transports.PollingXHR

/** The engine.io HTTP long-polling transport of [socket]. */
class PollingTransport(options: PeerEvent, socket: SocketConnection) : PollingXHR(options.forSocket(socket))
