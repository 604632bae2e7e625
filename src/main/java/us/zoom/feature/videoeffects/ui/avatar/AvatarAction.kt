package us.zoom.feature.videoeffects.ui.avatar

import us.zoom.proguard.AvatarItem
import us.zoom.videomeetings.R

/** An action of the customized-avatar sheet; labelRes names its button. */
sealed class AvatarAction(val labelRes: Int) {
    class EditAction(val onEdit: (AvatarItem) -> Unit) : AvatarAction(R.string.zm_video_effects_edit)

    class DeleteAction(val onDelete: (AvatarItem) -> Unit) : AvatarAction(R.string.zm_video_effects_delete)

    class DownloadAction(val onDownload: (AvatarItem) -> Unit) : AvatarAction(R.string.zm_video_effects_download)

    fun perform(item: AvatarItem) {
        when (this) {
            is EditAction -> onEdit(item)
            is DeleteAction -> onDelete(item)
            is DownloadAction -> onDownload(item)
        }
    }
}
