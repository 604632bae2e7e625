package us.zoom.proguard

/** Changes of the effects' items, handed on by VbEmitter. */
interface EffectCallbackListener {
    fun onItemChanged(item: AvatarStateListener) {}

    fun onAvatarItemAdded(item: AvatarItem) {}

    fun onAvatarItemRemoved(item: AvatarItem) {}

    fun onAvatarItemChanged(item: AvatarItem) {}

    fun onEffectAdded(effect: EffectListener) {}

    fun onEffectRemoved(effect: EffectListener) {}

    fun onStateEventAdded(item: VbStateEvent) {}

    fun onStateEventRemoved(item: VbStateEvent) {}

    fun onFilterSelected(item: VbStateEvent) {}

    fun onFilterDeselected(item: VbStateEvent) {}
}
