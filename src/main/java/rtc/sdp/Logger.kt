package rtc.sdp

/** The log that the media client's handlers, transports, producers and consumers write to. */
interface Logger {
    fun debug(message: String)
    fun info(message: String)
    fun warn(message: String)
    fun error(message: String)
    fun log(message: String)
}
