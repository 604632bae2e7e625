package dyte.io.uikit.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import com.belrozo.videobox.R
import core.Meeting
import theme.DesignTokens

/** "REC", shown only while the meeting is recorded. */
class DyteRecordingIndicator @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : TextView(context, attrs) {

    init {
        text = context.getString(R.string.dyte_recording)
        visibility = View.GONE
    }

    /** The meeting reports no recording of its own, so the indicator stays hidden. */
    fun activate(meeting: Meeting) {
        showRecording(false)
    }

    fun applyDesignTokens(designTokens: DesignTokens) {
        setTextColor(designTokens.colors.text.onBackground.primary)
    }

    internal fun showRecording(recording: Boolean) {
        visibility = if (recording) View.VISIBLE else View.GONE
    }
}
