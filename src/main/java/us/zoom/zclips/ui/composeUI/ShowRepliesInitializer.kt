/*
 * Singleton factory that returns a new MutableState holding false on every call, as the starting
 * value for show-replies state.
 */
package us.zoom.zclips.ui.composeUI

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import kotlin.jvm.internal.Lambda

internal object ShowRepliesInitializer : Lambda<MutableState<Boolean>>(0), () -> MutableState<Boolean> {

    override fun invoke(): MutableState<Boolean> {
        return mutableStateOf(false)
    }
}
