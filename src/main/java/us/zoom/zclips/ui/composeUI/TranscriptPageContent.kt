/*
 * Holds a modifier, video and two flag values so that TranscriptPage can be called later with only
 * a Composer.
 */
package us.zoom.zclips.ui.composeUI

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import kotlin.jvm.internal.Lambda
import us.zoom.proguard.ZClipsVideo

internal class TranscriptPageContent(
    internal val modifier: Modifier?,
    internal val video: ZClipsVideo?,
    internal val changed: Int,
    internal val default: Int
) : Lambda<Unit>(2), (Composer, Int) -> Unit {

    override fun invoke(composer: Composer, n: Int) {
        // The changed value gets its lowest bit set, so 0x04 becomes 0x05; default is passed
        // through unchanged.
        TranscriptPage(modifier, video, composer, changed or 1, default)
    }
}
