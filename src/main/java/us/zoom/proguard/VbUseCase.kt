package us.zoom.proguard

import us.zoom.common.effects.VideoEffectsEngine

/** What the virtual-background tab does with the engine's backgrounds. */
class VbUseCase(private val engine: VideoEffectsEngine) {
    fun isProcessing(): Boolean = engine.isProcessing

    fun isBlockedItem(item: VirtualBackgroundItem): Boolean = engine.isBlocked(item.id)

    fun selectItem(item: VirtualBackgroundItem): Boolean = engine.selectBackground(item.id)

    /** Only images added by the user can be removed. */
    fun removeItem(item: VirtualBackgroundItem): Boolean = engine.removeBackground(item.id)

    /** Adds the images (content URIs) as backgrounds; false when none was new. */
    fun addImages(uris: List<String>): Boolean = engine.addBackgrounds(uris).isNotEmpty()
}
