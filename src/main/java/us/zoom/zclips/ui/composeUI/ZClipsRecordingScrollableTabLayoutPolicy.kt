package us.zoom.zclips.ui.composeUI

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import kotlin.math.min

/**
 * Measures every child but the last to get the total tab width, then places only the
 * last child, no wider than that total.
 */
internal object ZClipsRecordingScrollableTabLayoutPolicy : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints
    ): MeasureResult {
        val maxWidth = constraints.maxWidth
        var tabWidth = 0
        // Needs at least one child, because subList(0, -1) throws on an empty list. These children
        // are measured but never placed, so they are not drawn.
        val tabPlaceables = measurables.subList(0, measurables.size - 1).map {
            it.measure(constraints)
        }

        tabPlaceables.forEach {
            tabWidth += it.width
        }

        // For example, tabs of 120, 80 and 100 px with maxWidth 250 give 250. With unbounded
        // width, the 300 px sum is used.
        val finalTabWidth = min(maxWidth, tabWidth)

        val firstPlaceable = measurables[measurables.size - 1].measure(
            constraints.copy(maxWidth = finalTabWidth)
        )

        // The height comes only from the last child.
        return layout(finalTabWidth, firstPlaceable.height) {
            firstPlaceable.placeRelative(0, 0)
        }
    }
}
