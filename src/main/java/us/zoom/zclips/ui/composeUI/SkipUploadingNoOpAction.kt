/*
 * Singleton callback whose invoke does nothing and returns at once.
 */
package us.zoom.zclips.ui.composeUI

import kotlin.jvm.internal.Lambda

internal object SkipUploadingNoOpAction : Lambda<Unit>(0), () -> Unit {

    override fun invoke() {
    }
}
