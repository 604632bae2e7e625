package socket

import io.socket.client.IO
import io.socket.engineio.client.transports.WebSocket
import java.net.URLEncoder

/** The room node socket's options: its query parameters; it connects over websocket only and reconnects on its own. */
class SocketOptions(private val query: Map<String, String>) {
    fun toIoOptions(): IO.Options = IO.Options().apply {
        query = this@SocketOptions.query.entries.joinToString("&") {
            "${URLEncoder.encode(it.key, "UTF-8")}=${URLEncoder.encode(it.value, "UTF-8")}"
        }
        transports = arrayOf(WebSocket.NAME)
        reconnection = true
    }
}
