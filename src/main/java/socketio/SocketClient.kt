package socketio

import android.util.Log
import io.socket.client.Socket

/** A socket.io client connection: named events in and out over one [Socket]. */
class SocketClient(private val socket: Socket) {

    /** Logs each arrival of [event], whether or not a handler is given for it. */
    fun listen(event: String) {
        socket.on(event) { args -> Log.d(TAG, "$event: ${args.contentToString()}") }
    }

    fun on(event: String, handler: (Array<Any?>) -> Unit) {
        socket.on(event) { args -> handler(arrayOf(*args)) }
    }

    fun emit(event: String, vararg args: Any?) {
        socket.emit(event, *args)
    }

    fun connect() {
        socket.connect()
    }

    fun disconnect() {
        socket.disconnect()
    }

    private companion object {
        const val TAG = "SocketClient"
    }
}
