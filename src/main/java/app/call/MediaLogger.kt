/*
 * Implements the rtc.sdp Logger by passing every message, unchanged and at the same level, to the
 * observability logger.
 */
package app.call

import observability.Logger as CoreLog
import rtc.sdp.Logger

/**
 * Forwards debug, info, warn, error and log unchanged to CoreLog.
 */
class MediaLogger:Logger {


    override fun debug(message: String) {
        CoreLog.debug(message)
    }

    override fun info(message: String) {
        CoreLog.info(message)
    }

    override fun warn(message: String) {
        CoreLog.warn(message)
    }

    override fun error(message: String) {
        CoreLog.error(message)
    }

    /**
     * Messages without a level go to CoreLog.log rather than to one of the leveled calls.
     */
    override fun log(message: String) {
        CoreLog.log(message)
    }
}
