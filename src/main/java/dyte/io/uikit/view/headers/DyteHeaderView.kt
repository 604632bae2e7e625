package dyte.io.uikit.view.headers

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import theme.DesignTokens

/** The bar at the top of a UI kit screen: its views in one row on the tokens' background. */
open class DyteHeaderView : LinearLayout {
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }

    open fun applyDesignTokens(designTokens: DesignTokens) {
        setBackgroundColor(designTokens.colors.background.primary)
    }
}
