/*
 * Logs connection listener callbacks for connected, disconnected and failed states, each with its
 * state string.
 */
package app.hive2

import observability.Logger

class TransportStateLogger(controllerContainer: MeetingComponents):BaseController(controllerContainer), ConnectionListener {

    override fun onConnected(socketState: String) {
        Logger.info("socket state changed $socketState")
    }

    /**
     * Disconnects are logged as send transport updates, and failures as receive transport updates.
     */
    override fun onDisconnected(state: String) {
        Logger.info("send transport state updated $state")
    }

    override fun onFailed(state: String) {
        Logger.info("receive transport state updated $state")
    }
}
