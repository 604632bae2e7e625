package us.zoom.proguard

import us.zoom.common.effects.VideoEffectsEngine

/** An entry of the video-filter list. */
data class VideoFilterItem(val type: Int, val index: Int, val name: String) {
    constructor(filter: VideoEffectsEngine.Filter) : this(filter.type, filter.index, filter.name)
}
