package us.zoom.feature.videoeffects.data

import us.zoom.common.effects.VideoEffectsEngine
import us.zoom.proguard.AvatarItem
import us.zoom.proguard.VideoFilterItem
import us.zoom.proguard.VirtualBackgroundItem

/** The avatars that AvatarAdapter lists: the engine's avatars as last loaded, then the "add" entry. */
class AvatarDataSource(private val engine: VideoEffectsEngine) {
    var items: List<AvatarItem> = emptyList()
        private set

    init {
        load()
    }

    fun load() {
        items = engine.avatars.map(::AvatarItem) + AvatarItem(isAddButton = true)
    }

    fun isApplied(item: AvatarItem): Boolean =
        !item.isAddButton && engine.appliedAvatar?.let { it.type == item.type && it.index == item.index } == true
}

/** The backgrounds that VirtualBackgroundAdapter lists: the tile that adds images, then the engine's backgrounds. */
class VirtualBackgroundDataSource(private val engine: VideoEffectsEngine) {
    val items: List<VirtualBackgroundItem>
        get() = listOf(VirtualBackgroundItem(ADD_ITEM_ID, "", addItem = true)) +
            engine.backgrounds.map { VirtualBackgroundItem(it, engine.appliedAvatar != null) }

    fun isSelected(item: VirtualBackgroundItem): Boolean = !item.isAddItem() && engine.selectedBackground.id == item.id

    private companion object {
        const val ADD_ITEM_ID = -1
    }
}

/** The filters that VideoFilterAdapter lists. */
class VideoFilterDataSource(private val engine: VideoEffectsEngine) {
    val items: List<VideoFilterItem>
        get() = engine.filters.map(::VideoFilterItem)

    fun isSelected(item: VideoFilterItem): Boolean =
        engine.selectedFilter.let { it.type == item.type && it.index == item.index }
}
