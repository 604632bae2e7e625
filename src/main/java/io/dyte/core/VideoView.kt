package io.dyte.core

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import app.hive2.MeetingComponents
import app.participant.Participant

/**
 * A participant's tile: the participant's camera (or screen share) while it sends video, else its
 * name on a plain background. The frames themselves come from the media engine, which draws none
 * here; the tile shows that video is on by its colour and label.
 */
open class VideoView(context: Context) : FrameLayout(context) {

    private val label = TextView(context).apply {
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
    }
    var participant: Participant? = null
        private set
    var isScreenShare: Boolean = false
        private set

    init {
        addView(label, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        setBackgroundColor(OFF)
    }

    /** Shows [participant]'s camera, or its screen share when [screenShare]. */
    fun setup(components: MeetingComponents, participant: Participant, screenShare: Boolean) {
        this.participant = participant
        this.isScreenShare = screenShare
        refresh()
    }

    /** Shows the participant's current state: video on or off. */
    fun refresh() {
        val participant = participant ?: return
        val videoOn = isScreenShare || (participant.isVideoEnabled() && participant.dataSource != null)
        setBackgroundColor(if (videoOn) ON else OFF)
        label.text = if (isScreenShare) "${participant.name} (screen)" else participant.name
        contentDescription = if (videoOn) "video on" else "video off"
    }

    /** Lets go of the participant; the tile goes blank. */
    fun release() {
        participant = null
        label.text = ""
        setBackgroundColor(OFF)
    }

    private companion object {
        val OFF = Color.rgb(0x4A, 0x4F, 0x5A)
        val ON = Color.rgb(0x1E, 0x5A, 0x3C)
    }
}
