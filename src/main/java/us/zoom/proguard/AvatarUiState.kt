package us.zoom.proguard

import us.zoom.feature.videoeffects.ui.avatar.Zm3DAvaterActionState

/** One event of the 3D avatar tab; AvatarStateCollector acts on each flag. */
data class AvatarUiState(
    val needRefresh: Boolean = false,
    val launchCreateAvatar: Boolean = false,
    val createAvatarType: Int = -1,
    val createAvatarIndex: Int = -1,
    val showBottomSheet: Boolean = false,
    val actionState: Zm3DAvaterActionState? = null,
)
