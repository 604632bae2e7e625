package observability

import java.time.Instant

/** The meeting core's log: each call is written as one [DyteLog] with its severity. */
object Logger {
    private var nextId = 0

    /** The name some callers give the log itself. */
    val Default: Logger get() = this

    fun debug(message: String) = write(LogSeverity.DEBUG, message, null)

    fun info(message: String) = write(LogSeverity.INFO, message, null)

    fun log(message: String) = write(LogSeverity.INFO, message, null)

    fun warn(message: String) = write(LogSeverity.WARN, message, null)

    fun error(message: String, e: Throwable? = null) =
        write(LogSeverity.ERROR, message, e?.let { mapOf("error" to it.toString()) })

    fun logException(message: String, e: Exception) = error(message, e)

    @Synchronized
    private fun write(level: LogSeverity, message: String, attrs: Map<String, String>?) {
        println(DyteLog(nextId++, message, Instant.now().toString(), level, attrs).toMap())
    }
}

enum class LogSeverity { DEBUG, INFO, WARN, ERROR }
