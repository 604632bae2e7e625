package socketlog

/** Holds the log sink that the room node's socket.io wrapper writes to; nothing is logged until one is set. */
object SocketLogging {
    @Volatile
    var logger: SocketLogListener? = null
        private set

    fun setLogger(listener: SocketLogListener) {
        logger = listener
    }
}
