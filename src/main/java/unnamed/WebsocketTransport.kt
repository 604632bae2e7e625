package unnamed

import io.socket.engineio.client.Socket
import io.socket.engineio.client.transports.WebSocket

/** The engine.io websocket transport of [socket]. */
class WebsocketTransport(options: TransportOptions, socket: Socket) : WebSocket(options.forSocket(socket))
