/*
 * Creates a fresh mutable state that starts at true, so replies show at first.
 */
package us.zoom.zclips

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal class PreviewShowRepliesInitial : Function0<MutableState<Boolean>> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(true)
}
