/*
 * Invoking this object simply calls the captured onClickConfirmBtn callback once.
 */
package us.zoom.zclips.ui.composeUI

import kotlin.jvm.internal.Lambda

internal class SkipUploadingConfirmAction(
    internal val onClickConfirmBtn: () -> Unit
) : Lambda<Unit>(0), () -> Unit {

    override fun invoke() {
        onClickConfirmBtn.invoke()
    }
}
