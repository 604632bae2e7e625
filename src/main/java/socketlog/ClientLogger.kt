package socketlog

/** Log sink of the socket service's transport client (app.transport.SocketClient). */
interface ClientLogger {
    fun logInfo(message: String)

    fun logDebug(message: String)

    fun logWarning(message: String)

    fun logError(message: String)
}
