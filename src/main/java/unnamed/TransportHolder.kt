/*
 * Builds the transport matching a name from the given options and socket; names other than
 * websocket and polling throw.
 */
package unnamed

import io.socket.engineio.client.Socket
import io.socket.engineio.client.Transport

class TransportHolder {
  companion object {
    fun create(name: String, options: TransportOptions, socket: Socket): Transport {
      when (name) {
        "websocket" -> {
          return WebsocketTransport(options, socket)
        }
        "polling" -> {
          // A null jsonp counts as off; only true is rejected.
          if (options.jsonp == true) {
            throw IllegalStateException("JSONP disabled")
          }
          return PollingTransport(options, socket)
        }
        else -> throw Exception("Unknown transport $name")
      }
    }
  }
}
