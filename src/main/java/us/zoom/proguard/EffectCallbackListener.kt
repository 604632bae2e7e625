/*
 * Callbacks for changes to effect items, raised by VbEmitter. Every method has an empty default
 * body, so an implementer overrides only the events it uses.
 */
package us.zoom.proguard

/** Changes of the effects' items, handed on by VbEmitter. */
interface EffectCallbackListener {
    fun onItemChanged(item: VirtualBackgroundItem) {}

    fun onAvatarItemAdded(item: AvatarItem) {}

    fun onAvatarItemRemoved(item: AvatarItem) {}

    fun onAvatarItemChanged(item: AvatarItem) {}

    fun onEffectAdded(effect: VideoEffect) {}

    fun onEffectRemoved(effect: VideoEffect) {}

    fun onStateEventAdded(item: VideoFilterItem) {}

    fun onStateEventRemoved(item: VideoFilterItem) {}

    fun onFilterSelected(item: VideoFilterItem) {}

    fun onFilterDeselected(item: VideoFilterItem) {}
}
