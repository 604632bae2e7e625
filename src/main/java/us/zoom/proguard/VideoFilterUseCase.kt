package us.zoom.proguard

import us.zoom.common.effects.VideoEffectsEngine

/** What the video-filter tab does with the engine's filters. */
class VideoFilterUseCase(private val engine: VideoEffectsEngine) {
    /** Filters cannot be combined with an avatar. */
    fun isDisabledByAvatar(item: VideoFilterItem): Boolean = engine.appliedAvatar != null

    /**
     * Selects a downloaded filter. One that is not downloaded yet is downloaded first and selected
     * through onItemDownloaded when the download is reported; this returns false for it.
     */
    fun selectItem(item: VideoFilterItem): Boolean {
        if (engine.findFilter(item.type, item.index)?.isDownloaded == false) {
            engine.downloadFilter(item.type, item.index)
            return false
        }
        return engine.selectFilter(item.type, item.index)
    }

    fun onItemDownloaded(type: Int, index: Int) {
        engine.selectFilter(type, index)
    }
}
