package tokens

/** The UI kit's corner radii: each corner style is a number of [unitDp] steps. */
class BorderRadiusToken(private val unitDp: Float = 4f) {

    enum class CornerStyle(val units: Int) {
        TWO(2)
    }

    /** The radius of [style] in pixels for a display of the given [density]. */
    fun getRadius(style: CornerStyle, density: Float): Float = style.units * unitDp * density
}
