/*
 * Shows the meeting's room name in one line, read once at activate, in the tokens' primary
 * on-background colour.
 */
package dyte.io.uikit.view

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import core.Meeting
import theme.DesignTokens

/** The meeting's title, in one line. */
class DyteMeetingTitleView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : TextView(context, attrs) {

    init {
        maxLines = 1
        // The setter takes scaled pixels, so this size follows the user's font scale.
        textSize = 16f
    }

    /** Shows the meeting's room name. */
    fun activate(meeting: Meeting) {
        text = meeting.getMeetingSession().getRoomName()
    }

    fun applyDesignTokens(designTokens: DesignTokens) {
        setTextColor(designTokens.colors.text.onBackground.primary)
    }
}
