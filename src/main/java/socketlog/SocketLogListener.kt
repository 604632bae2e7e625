package socketlog

/** Log sink of the room node's socket.io wrapper (socket.RoomNodeSocket). */
interface SocketLogListener {
    fun info(message: String)

    fun debug(message: String)

    fun warn(message: String)

    fun error(message: String)
}
