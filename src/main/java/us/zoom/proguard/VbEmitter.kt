/*
 * Turns the effects engine's avatar, background and filter callbacks into list items and passes
 * them to the registered EffectCallbackListeners. Building it registers it with the engine. A
 * listener is added at most once and is called in the order it was added. Each loop runs over a
 * copy, so a listener may unregister during a call.
 */
package us.zoom.proguard

import us.zoom.common.effects.VideoEffectsEngine

/** Hands the effects engine's item changes on to the EffectCallbackListeners, as list entries. */
class VbEmitter(private val engine: VideoEffectsEngine) : VideoEffectsEngine.Listener {
    private val listeners = mutableListOf<EffectCallbackListener>()

    init {
        engine.addListener(this)
    }

    fun addListener(listener: EffectCallbackListener) {
        if (listener !in listeners) listeners.add(listener)
    }

    fun removeListener(listener: EffectCallbackListener) {
        listeners.remove(listener)
    }

    override fun onAvatarAdded(avatar: VideoEffectsEngine.Avatar) {
        // A new AvatarItem is built inside the loop, so each listener receives its own instance.
        listeners.toList().forEach { it.onAvatarItemAdded(AvatarItem(avatar)) }
    }

    override fun onAvatarRemoved(avatar: VideoEffectsEngine.Avatar) {
        listeners.toList().forEach { it.onAvatarItemRemoved(AvatarItem(avatar)) }
    }

    override fun onAvatarChanged(avatar: VideoEffectsEngine.Avatar) {
        listeners.toList().forEach { it.onAvatarItemChanged(AvatarItem(avatar)) }
    }

    override fun onBackgroundChanged(background: VideoEffectsEngine.Background) {
        // hasAvatars is read from the engine when this callback arrives, and all listeners share
        // this one item.
        val item = VirtualBackgroundItem(background, engine.appliedAvatar != null)
        listeners.toList().forEach { it.onItemChanged(item) }
    }

    override fun onFilterChanged(filter: VideoEffectsEngine.Filter, selected: Boolean) {
        val item = VideoFilterItem(filter)
        // The selected flag decides, for each listener, between onFilterSelected and
        // onFilterDeselected, and both get the same item.
        listeners.toList().forEach { if (selected) it.onFilterSelected(item) else it.onFilterDeselected(item) }
    }
}
