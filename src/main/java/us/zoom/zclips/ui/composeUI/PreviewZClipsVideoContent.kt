/*
 * Calls PreviewZClipsVideo with the captured changed value, its lowest bit set (0x02 becomes
 * 0x03).
 */
package us.zoom.zclips.ui.composeUI

import androidx.compose.runtime.Composer
import kotlin.jvm.internal.Lambda

internal class PreviewZClipsVideoContent(
    internal val changed: Int
) : Lambda<Unit>(2), (Composer, Int) -> Unit {

    override fun invoke(composer: Composer, n: Int) {
        PreviewZClipsVideo(composer, changed or 1)
    }
}
