/*
 * Collects string events from a flow and tells the listener when screen sharing has stopped.
 */
package app.call

import kotlinx.coroutines.flow.FlowCollector

class ScreenShareCollector(private val handler: ScreenShareStopListener) : FlowCollector<String> {

    private suspend fun handleEvent(event : String) {
        // Any other string is ignored.
        if(event == "screenShareStopped"){
            handler.onScreenShareStopped()
        }
    }

    override suspend fun emit(value: String) = handleEvent(value)

}
