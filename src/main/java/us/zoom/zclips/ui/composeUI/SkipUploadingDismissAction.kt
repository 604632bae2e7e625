/*
 * Invoking this object simply calls the captured onClickDismissBtn callback once.
 */
package us.zoom.zclips.ui.composeUI

import kotlin.jvm.internal.Lambda

internal class SkipUploadingDismissAction(
    internal val onClickDismissBtn: () -> Unit
) : Lambda<Unit>(0), () -> Unit {

    override fun invoke() {
        onClickDismissBtn.invoke()
    }
}
