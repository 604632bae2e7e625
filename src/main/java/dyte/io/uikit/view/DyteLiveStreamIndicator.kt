package dyte.io.uikit.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import app.hive2.LiveStreamStatus
import com.belrozo.videobox.R
import core.Meeting

/** "LIVE", shown only while the meeting is streamed live. */
class DyteLiveStreamIndicator @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : TextView(context, attrs) {

    init {
        text = context.getString(R.string.dyte_live)
        visibility = View.GONE
    }

    /** Shown while the meeting's live stream has started; checked again on each meeting event. */
    fun activate(meeting: Meeting) {
        val refresh = { showLive(meeting.liveStream.config.status == LiveStreamStatus.STARTED) }
        refresh()
        meeting.addMeetingEventListener { post(refresh) }
    }

    internal fun showLive(live: Boolean) {
        visibility = if (live) View.VISIBLE else View.GONE
    }
}
