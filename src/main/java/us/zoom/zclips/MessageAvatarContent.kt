/*
 * Holds the arguments of one MessageAvatar call (avatar path, fallback resource, name and size) so
 * the avatar can be composed again with identical inputs.
 */
package us.zoom.zclips

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

internal class MessageAvatarContent constructor(
    private val modifier: Modifier,
    private val avatarPath: String,
    private val errorAvatar: Int,
    private val name: String,
    private val size: MessageAvatarSize.Size,
    private val changedFlags: Int,
    private val defaultFlags: Int,
) : Function2<Composer,Int,Unit> {
    /**
     * Ignores the incoming changed value and passes the stored flags with the lowest bit forced
     * on, so 2 becomes 3.
     */
    override fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        MessageAvatar(
            modifier = modifier,
            avatarPath = avatarPath,
            errorAvatar = errorAvatar,
            name = name,
            size = size,
            composer = composer,
            changed = changedFlags or 1,
            default = defaultFlags,
        )
    }
}
