/*
 * Composes PreviewMessageEntity again with the stored flags, lowest bit set, and ignores the
 * changed value it receives.
 */
package us.zoom.zclips

import androidx.compose.runtime.Composer

internal class PreviewMessageEntityContent constructor(
    private val changedFlags: Int,
) : Function2<Composer,Int,Unit> {
    override fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        PreviewMessageEntity(
            composer = composer,
            changed = changedFlags or 1,
        )
    }
}
