/*
 * Shows a recording badge that stays hidden until the meeting's listener reports that recording
 * started, and hides again when it stops. Both callbacks post the change onto the UI thread before
 * touching visibility. activate resets the badge to hidden before registering, since the current
 * recording state is never read; detaching unregisters the listener.
 */
package dyte.io.uikit.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import com.belrozo.videobox.R
import core.Meeting
import listeners.DyteMeetingListener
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

    private var meeting: Meeting? = null

    private val recordingListener = object : DyteMeetingListener {
        override fun onRecordingStarted() {
            post { showRecording(true) }
        }

        override fun onRecordingStopped() {
            post { showRecording(false) }
        }
    }

    /** Hidden until the meeting tells that the room's recording started; it follows the recording from then. */
    fun activate(meeting: Meeting) {
        showRecording(false)
        this.meeting = meeting
        meeting.addMeetingListener(recordingListener)
    }

    override fun onDetachedFromWindow() {
        // Clearing the meeting after removal means a second detach finds no meeting and
        // unregisters nothing.
        meeting?.removeMeetingListener(recordingListener)
        meeting = null
        super.onDetachedFromWindow()
    }

    fun applyDesignTokens(designTokens: DesignTokens) {
        setTextColor(designTokens.colors.text.onBackground.primary)
    }

    internal fun showRecording(recording: Boolean) {
        visibility = if (recording) View.VISIBLE else View.GONE
    }
}
