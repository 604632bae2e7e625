/*
 * Paints a two-part button face onto a DrawScope. The outer part is a stroked ring and the inner
 * part is a filled circle, and both are sized from the smaller side of the draw area.
 */
package us.zoom.zclips.ui.composeUI

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

internal class CountDownRecordingButtonRing(
    private val outerColor: Color,
    private val innerColor: Color
) : (DrawScope) -> Unit {
    override fun invoke(drawScope: DrawScope) {
        // The stroke width is 5 dp converted to pixels with the scope's density, so it scales with
        // the screen.
        val strokeWidth = drawScope.run {
            5.dp.toPx()
        }

        // Half the stroke is subtracted so the whole stroke stays inside the bounds. For example,
        // a 100px side with a 10px stroke gives a radius of 45.
        val radius = drawScope.size.minDimension / 2f - strokeWidth / 2f
        drawScope.drawCircle(
            color = outerColor,
            radius = radius,
            style = Stroke(width = strokeWidth)
        )

        // The ring's inner edge sits at radius minus half a stroke. Taking off 1.5 strokes
        // therefore leaves a gap of one stroke width between the ring and the fill.
        drawScope.drawCircle(
            color = innerColor,
            radius = radius - strokeWidth * 1.5f,
            style = Fill
        )
    }
}
