package dyte.io.uikit.view

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import com.belrozo.videobox.R
import theme.DesignTokens

/** How many people are in the meeting. */
class DyteParticipantCountView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : TextView(context, attrs) {

    fun applyDesignTokens(designTokens: DesignTokens) {
        setTextColor(designTokens.colors.text.onBackground.secondary)
    }

    internal fun showCount(count: Int) {
        text = resources.getQuantityString(R.plurals.dyte_participant_count, count, count)
    }
}
