package app.hive2

import kotlinx.coroutines.CoroutineDispatcher

/**
 * Holds the reconnect that the socket controller runs, and the dispatcher it runs on.
 */
class ReconnectTimer(
    private val dispatcher: CoroutineDispatcher,
    private val onReconnect: () -> Unit
)
