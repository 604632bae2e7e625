package app.call

import app.listener.MeetingListener
import app.state.HiveProducer
import kotlinx.coroutines.runBlocking

class MediaHive(){
    private val listeners = ArrayList<MeetingListener>()

    fun setVideoEnabled(enabled: Boolean) {
        // Only disabling notifies listeners, with false; enabling sends no update.
        if (!enabled) {
            notifyListeners { it.onVideoUpdate(false) }
        }
    }

    private fun notifyListeners(action: (MeetingListener) -> Unit) {
        listeners.forEach(action)
    }

    fun removeProducer(producer: HiveProducer){
        // Blocks the calling thread until close finishes, passing null as the reason.
        runBlocking { producer.close(null) }
    }
}
