package dyte.io.uikit.view

import android.content.Context
import android.os.SystemClock
import android.util.AttributeSet
import android.widget.TextView
import core.Meeting
import kotlinx.datetime.Instant
import theme.DesignTokens

/** The time since the room started, mm:ss (h:mm:ss past an hour), ticking once a second. */
class DyteClockView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : TextView(context, attrs) {

    private var startedAt = 0L
    private var meeting: Meeting? = null
    private val tick = object : Runnable {
        override fun run() {
            val roomStart = meeting?.startedAt?.let { Instant.parse(it).toEpochMilliseconds() }
            showElapsed(if (roomStart != null) System.currentTimeMillis() - roomStart else SystemClock.elapsedRealtime() - startedAt)
            postDelayed(this, 1000)
        }
    }

    /** Counts from the room's start once the join has loaded it, and from now until then. */
    fun activate(meeting: Meeting) {
        this.meeting = meeting
        start(SystemClock.elapsedRealtime())
    }

    fun applyDesignTokens(designTokens: DesignTokens) {
        setTextColor(designTokens.colors.text.onBackground.secondary)
    }

    /** Counts from [startedAt], an elapsedRealtime instant. */
    internal fun start(startedAt: Long) {
        this.startedAt = startedAt
        removeCallbacks(tick)
        tick.run()
    }

    private fun showElapsed(millis: Long) {
        val seconds = millis.coerceAtLeast(0) / 1000
        val h = seconds / 3600
        val m = seconds / 60 % 60
        val s = seconds % 60
        text = if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%02d:%02d".format(m, s)
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(tick)
        super.onDetachedFromWindow()
    }
}
