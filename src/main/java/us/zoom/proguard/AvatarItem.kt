package us.zoom.proguard

import us.zoom.common.effects.VideoEffectsEngine

/** An entry of the 3D avatar list: a built-in or customized avatar, or the "add" entry. */
data class AvatarItem(
    val type: Int = 0,
    val index: Int = 0,
    val name: String = "",
    val isCustom: Boolean = false,
    val isAddButton: Boolean = false,
) {
    constructor(avatar: VideoEffectsEngine.Avatar) : this(avatar.type, avatar.index, avatar.name, avatar.isCustom)
}
