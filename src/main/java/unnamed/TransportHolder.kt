package unnamed

class TransportHolder {
  companion object {
    fun create(name: String, options: PeerEvent, socket: SocketConnection): EventSource {
      when (name) {
        "websocket" -> {
          return WebsocketTransport(options, socket)
        }
        "polling" -> {
          // Polling is refused only when jsonp is exactly true; null or false still builds it.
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
