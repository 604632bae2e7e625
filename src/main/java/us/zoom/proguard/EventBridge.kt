package us.zoom.proguard

import us.zoom.core.helper.ZMLog

/**
 * Where the virtual-background tab hands on the effect changes it does not show itself. No other
 * part of this program takes them, so they are logged.
 */
object EventBridge {
    private const val TAG = "EventBridge"

    @JvmStatic
    fun notifyAvatarItemAdded(source: EffectCallbackListener, item: AvatarItem) = log(source, "avatar added", item)

    @JvmStatic
    fun notifyAvatarItemRemoved(source: EffectCallbackListener, item: AvatarItem) = log(source, "avatar removed", item)

    @JvmStatic
    fun notifyAvatarItemChanged(source: EffectCallbackListener, item: AvatarItem) = log(source, "avatar changed", item)

    @JvmStatic
    fun notifyEffectAdded(source: EffectCallbackListener, effect: VideoEffect) = log(source, "effect added", effect)

    @JvmStatic
    fun notifyEffectRemoved(source: EffectCallbackListener, effect: VideoEffect) = log(source, "effect removed", effect)

    @JvmStatic
    fun notifyStateEventAdded(source: EffectCallbackListener, item: VideoFilterItem) = log(source, "filter added", item)

    @JvmStatic
    fun notifyStateEventRemoved(source: EffectCallbackListener, item: VideoFilterItem) = log(source, "filter removed", item)

    private fun log(source: EffectCallbackListener, what: String, item: Any) {
        ZMLog.d(TAG, "$what from ${source.javaClass.simpleName}: $item")
    }
}
