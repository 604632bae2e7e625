/*
 * Holds a modifier, video, comments and two flag values so that CommentsPage can be called later
 * with only a Composer.
 */
package us.zoom.zclips.ui.composeUI

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import kotlin.jvm.internal.Lambda
import us.zoom.proguard.ChatMessage
import us.zoom.proguard.ZClipsVideo

internal class CommentsPageContent(
    internal val modifier: Modifier?,
    internal val video: ZClipsVideo?,
    internal val comments: ChatMessage?,
    internal val changed: Int,
    internal val default: Int
) : Lambda<Unit>(2), (Composer, Int) -> Unit {

    override fun invoke(composer: Composer, n: Int) {
        // The changed value is passed with its lowest bit set, so 0x10 becomes 0x11; default is
        // passed through unchanged.
        CommentsPage(modifier, video, comments, composer, changed or 1, default)
    }
}
