/*
 * Sets the semantics content description to the given accessibility text, so screen readers
 * announce that text for the element.
 */
package us.zoom.zclips.ui.composeUI

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

internal class CountDownRecordingButtonSemantics(private val accText: String) :
    (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.contentDescription = accText
    }
}
