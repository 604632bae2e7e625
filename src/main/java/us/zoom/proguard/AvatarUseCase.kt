package us.zoom.proguard

import us.zoom.common.effects.VideoEffectsEngine
import us.zoom.feature.videoeffects.data.AvatarDataSource

/** What the 3D avatar tab does with the engine's avatars. */
class AvatarUseCase(
    private val engine: VideoEffectsEngine,
    private val dataSource: AvatarDataSource,
) {
    fun isProcessing(): Boolean = engine.isProcessing

    /**
     * Applies a downloaded avatar. One that is not downloaded yet is downloaded first and applied
     * through applyElement when the download is reported; this returns false for it.
     */
    fun applyAvatar(item: AvatarItem): Boolean {
        if (engine.findAvatar(item.type, item.index)?.isDownloaded == false) {
            engine.downloadAvatar(item.type, item.index)
            return false
        }
        return engine.applyAvatar(item.type, item.index)
    }

    fun removeAvatar(item: AvatarItem): Boolean = engine.removeAvatar(item.type, item.index)

    fun addCustomizedAvatar(): Boolean = engine.addCustomizedAvatar().also { if (it) reload() }

    fun isMaxCustomizedCountReached(item: AvatarItem): Boolean =
        engine.customizedAvatarCount >= VideoEffectsEngine.MAX_CUSTOMIZED_AVATARS

    /** Reads the avatar list from the engine again. */
    fun reload() {
        dataSource.load()
    }

    fun isEditable(item: AvatarItem): Boolean = item.isCustom && engine.findAvatar(item.type, item.index) != null

    fun canDownload(item: AvatarItem): Boolean = isEditable(item) && !engine.isProcessing

    /** Downloads all elements of a customized avatar; the engine reports it when done. */
    fun download(item: AvatarItem): Boolean = engine.downloadAvatarElements(item.type, item.index)

    fun canDelete(): Boolean = !engine.isProcessing

    fun applyElement(type: Int, index: Int) {
        engine.applyAvatar(type, index)
    }
}
