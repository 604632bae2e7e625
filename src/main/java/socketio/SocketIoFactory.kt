/*
 * Creates socket.io clients: SocketOptionsBuilder fills one IO.Options step by step, and create
 * wraps IO.socket for a URI and those options in a SocketClient.
 */
package socketio

import io.socket.client.IO
import java.net.URI
import java.net.URLEncoder

/** Builds [SocketClient]s over the socket.io client library. */
object SocketIoFactory {

    fun create(uri: URI, options: IO.Options): SocketClient = SocketClient(IO.socket(uri, options))

    class SocketOptionsBuilder private constructor() {
        private val options = IO.Options()

        /** The handshake's query parameters, URL-encoded. */
        fun query(params: Map<String, String>) = apply {
            // Pairs are joined with "&", and URLEncoder turns a space into "+", so {"a b":"c"}
            // gives "a+b=c".
            options.query = params.entries.joinToString("&") {
                URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8")
            }
        }

        fun transports(names: Array<String>) = apply { options.transports = names }

        fun build(): IO.Options = options

        companion object {
            fun builder() = SocketOptionsBuilder()
        }
    }
}
