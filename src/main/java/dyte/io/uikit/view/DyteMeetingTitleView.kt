package dyte.io.uikit.view

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import theme.DesignTokens

/** The meeting's title, in one line. */
class DyteMeetingTitleView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : TextView(context, attrs) {

    init {
        maxLines = 1
        textSize = 16f
    }

    fun applyDesignTokens(designTokens: DesignTokens) {
        setTextColor(designTokens.colors.text.onBackground.primary)
    }
}
