package io.dyte.core

import android.content.Context
import android.widget.FrameLayout
import app.hive2.MeetingComponents
import app.participant.Participant

/** The view that shows one participant's video or screen share. */
open class VideoView(context: Context) : FrameLayout(context) {
    var participant: Participant? = null
        private set
    var isScreenShare: Boolean = false
        private set

    fun setup(components: MeetingComponents, participant: Participant, screenShare: Boolean) {
        this.participant = participant
        this.isScreenShare = screenShare
    }

    fun release() {
        participant = null
        removeAllViews()
    }
}
