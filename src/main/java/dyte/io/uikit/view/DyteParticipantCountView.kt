/*
 * Shows the meeting's participant count as a pluralised string and keeps it current. activate
 * registers a participant listener and a room-state listener. The overridden participant events
 * and each room-state change post a re-read of the count onto the UI thread, where the plurals
 * resource formats it. Detaching removes the participant listener and clears the meeting, so any
 * refresh still queued finds no meeting and does nothing.
 */
package dyte.io.uikit.view

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import app.participant.Participant
import app.participant.RoomParticipants
import com.belrozo.videobox.R
import core.Meeting
import listeners.DyteParticipantListener
import theme.DesignTokens

/** How many people are in the meeting. */
class DyteParticipantCountView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : TextView(context, attrs) {

    private var meeting: Meeting? = null
    private val listener = object : DyteParticipantListener {
        override fun onJoined(participant: Participant) = refresh()

        override fun onPeerLeft(participant: Participant) = refresh()

        override fun onUpdate() = refresh()

        override fun onParticipantsUpdated(participants: RoomParticipants) = refresh()
    }

    /** Shows how many are present, and follows joins and leaves. */
    fun activate(meeting: Meeting) {
        // Drops the listener from a previously activated meeting first, so calling activate again
        // does not leave two meetings updating this view.
        this.meeting?.removeParticipantListener(listener)
        this.meeting = meeting
        meeting.addParticipantListener(listener)
        // Self's own join reaches no participant listener: the join state tells of it.
        meeting.getRoomStateNotifier().addListener { refresh() }
        showCount(meeting.participants.getParticipantCount())
    }

    private fun refresh() {
        post { meeting?.let { showCount(it.participants.getParticipantCount()) } }
    }

    override fun onDetachedFromWindow() {
        meeting?.removeParticipantListener(listener)
        meeting = null
        super.onDetachedFromWindow()
    }

    fun applyDesignTokens(designTokens: DesignTokens) {
        setTextColor(designTokens.colors.text.onBackground.secondary)
    }

    internal fun showCount(count: Int) {
        text = resources.getQuantityString(R.plurals.dyte_participant_count, count, count)
    }
}
