/*
 * Relays the effects engine's download results to the registered CallbackListeners. Building it
 * registers it with the engine. Each of the three download callbacks it overrides goes to the
 * listener method of the same kind. One shared list holds each listener at most once.
 */
package us.zoom.proguard

import us.zoom.common.effects.VideoEffectsEngine

/** Hands the effects engine's download callbacks on to the CallbackListeners. */
class CallbackDataSource(engine: VideoEffectsEngine) : VideoEffectsEngine.Listener {
    private val listeners = mutableListOf<CallbackListener>()

    init {
        engine.addListener(this)
    }

    fun addListener(listener: CallbackListener) {
        if (listener !in listeners) listeners.add(listener)
    }

    fun removeListener(listener: CallbackListener) {
        listeners.remove(listener)
    }

    override fun onDataDownloaded(result: Boolean, type: Int, index: Int, category: Int) {
        // The loop walks a copy of the list, so a listener that adds or removes listeners during
        // this call does not disturb the loop.
        listeners.toList().forEach { it.onFaceMakeupDataDownloaded(result, type, index, category) }
    }

    override fun onDefaultComponentsDownloaded(result: Boolean) {
        listeners.toList().forEach { it.onCustom3DAvatarAllElementsInDefaultComponentDownloaded(result) }
    }

    override fun onAvatarElementsDownloaded(result: Boolean, type: Int, index: Int) {
        listeners.toList().forEach { it.onCustom3DAvatarAllElementsInAvatarDownloaded(result, type, index) }
    }
}
