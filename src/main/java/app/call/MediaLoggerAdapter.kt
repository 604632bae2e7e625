package app.call

import app.logging.CoreLog
import rtc.sdp.Logger

/**
 * Forwards debug, info and warn unchanged to CoreLog.
 */
class MediaLoggerAdapter:Logger {


    override fun debug(message: String) {
        CoreLog.debug(message)
    }

    override fun info(message: String) {
        CoreLog.info(message)
    }

    override fun warn(message: String) {
        CoreLog.warn(message)
    }

}
