package dyte.io.uikit.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import com.belrozo.videobox.R

/** "LIVE", shown only while the meeting is streamed live. */
class DyteLiveStreamIndicator @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : TextView(context, attrs) {

    init {
        text = context.getString(R.string.dyte_live)
        visibility = View.GONE
    }

    internal fun showLive(live: Boolean) {
        visibility = if (live) View.VISIBLE else View.GONE
    }
}
