package us.zoom.proguard

import us.zoom.common.effects.VideoEffectsEngine

/**
 * An entry of the virtual-background list: a background, or the tile that adds images. hasAvatars
 * tells whether an avatar was on when the entry was read.
 */
data class VirtualBackgroundItem(
    val id: Int,
    val name: String,
    val isCustom: Boolean = false,
    private val addItem: Boolean = false,
    private val avatars: Boolean = false,
) {
    constructor(background: VideoEffectsEngine.Background, hasAvatars: Boolean) :
        this(background.id, background.name, background.isCustom, avatars = hasAvatars)

    fun isAddItem(): Boolean = addItem

    fun hasAvatars(): Boolean = avatars
}
