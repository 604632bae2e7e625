/*
 * Holds the confirm and dismiss callbacks and a changed value, so that ZClipsUploadFailDialog can
 * be called later with only a Composer.
 */
package us.zoom.zclips.ui.composeUI

import androidx.compose.runtime.Composer
import kotlin.jvm.internal.Lambda

internal class UploadFailDialogContent(
    internal val onClickConfirmBtn: () -> Unit,
    internal val onClickDismissBtn: () -> Unit,
    internal val changed: Int
) : Lambda<Unit>(2), (Composer, Int) -> Unit {

    override fun invoke(composer: Composer, n: Int) {
        // The changed value gets its lowest bit set, so 0x06 becomes 0x07.
        ZClipsUploadFailDialog(onClickConfirmBtn, onClickDismissBtn, composer, changed or 1)
    }
}
