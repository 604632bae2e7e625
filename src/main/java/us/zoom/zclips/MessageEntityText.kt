/*
 * Composable content that renders a chat message's text as 12sp Text with 10dp padding, and skips
 * that work when the composer allows it and the flags show no change.
 */
package us.zoom.zclips

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposableTarget
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import us.zoom.proguard.ChatMessage

internal class MessageEntityText constructor(
    private val message: ChatMessage,
) : Function2<Composer,Int,Unit> {
    @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
    override fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        // Skips only when the bits under mask 0xb equal 2 and the composer is skipping. For
        // example, changed 2 gives 2 and may skip, while changed 3 gives 3 and always composes.
        if ((changed and 0xb) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // Trace calls run only while a trace is in progress, and they bracket the body's
            // composition.
            if (isTraceInProgress()) {
                traceEventStart(
                    1080021434,
                    changed,
                    -1,
                    "us.zoom.zclips.MessageEntity.<anonymous>.<anonymous> (ZClipsMessageElementUI.kt:219)",
                )
            }
            // The body reads message.text each time it runs, so it shows whatever text the message
            // holds at that composition.
            val body: @Composable () -> Unit = {
            Text(
                text = message.text,
                modifier = Modifier.padding(10.dp),
                fontSize = 12.sp,
            )
            }
            (body as ComposableLambda).invoke(composer, changed)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
