package unnamed

import io.socket.engineio.client.transports.WebSocket

/** The engine.io websocket transport of [socket]. */
class WebsocketTransport(options: PeerEvent, socket: SocketConnection) : WebSocket(options.forSocket(socket))
