/*
 * Bundles an activity, a meeting, its meeting info and design tokens, and opens the meeting screen
 * from them. Launching registers three listeners on the meeting and then starts the meeting
 * activity; each listener only raises one boolean flag when its event arrives. The flags stay true
 * until the matching clear method resets them, so they record whether messages, polls or
 * participant events came in since the last clear.
 */
package dyte.uikit

import android.app.Activity
import android.content.Intent
import core.Meeting
import dyte.io.uikit.screens.DyteMeetingActivity
import app.participant.LegacyMeetingInfo
import app.participant.MeetingInfo
import listeners.ChatListener
import listeners.ParticipantListener
import listeners.PollListener
import messages.ChatMessage
import app.participant.Participant
import app.polls.model.Poll
import theme.DesignTokens

/**
 * Holds the activity, meeting, meeting info and design tokens used by the meeting UI,
 * and tracks whether new messages, polls or participant events arrived.
 */
data class MeetingUiKit internal constructor(
    private val activity: Activity,
    @get:JvmSynthetic
    internal val meetingInfo: LegacyMeetingInfo?,
    @JvmSynthetic internal val meetingInfoV2: MeetingInfo?,
    @JvmSynthetic internal val meeting: Meeting,
    @JvmSynthetic val designTokens: DesignTokens
) {

    /**
     * Set by the chat listener on any onMessages call, even one that delivers an empty list.
     */
    @JvmSynthetic
    var hasMessages = false

    @JvmSynthetic
    var hasPolls = false

    @JvmSynthetic
    var hasParticipants = false

    private val messageListener: ChatListener =
        object : ChatListener {
            override fun onMessages(messages: List<ChatMessage>) {
                // Runs the interface's default handling first, then raises the flag.
                super.onMessages(messages)
                hasMessages = true
            }
        }

    private val pollListener: PollListener =
        object : PollListener {
            override fun onPoll(poll: Poll) {
                super.onPoll(poll)
                hasPolls = true
            }
        }

    private val participantListener: ParticipantListener =
        object : ParticipantListener {
            override fun onParticipant(participant: Participant) {
                super.onParticipant(participant)
                hasParticipants = true
            }
        }

    /**
     * Registers the chat, poll and participant listeners on [meeting] and opens the meeting screen
     */
    @JvmSynthetic
    fun launch() {
        // Listeners are added before the activity starts, so events that arrive while the screen
        // opens already set the flags.
        meeting.addChatListener(messageListener)
        meeting.addPollListener(pollListener)
        meeting.addParticipantListener(participantListener)

        val intent = Intent(activity, DyteMeetingActivity::class.java)
        activity.startActivity(intent)
    }

    /**
     * Resets [hasMessages]
     */
    @JvmSynthetic
    fun clearMessages() {
        hasMessages = false
    }

    /**
     * Resets [hasPolls]
     */
    @JvmSynthetic
    fun clearPolls() {
        hasPolls = false
    }

    /**
     * Resets [hasParticipants]
     */
    @JvmSynthetic
    fun clearParticipants() {
        hasParticipants = false
    }

    /**
     * Lists the constructor values only, not the three flags.
     */
    override fun toString(): String =
        "DyteUIKit(activity=$activity, meetingInfo=$meetingInfo, meetingInfoV2=$meetingInfoV2, meeting=$meeting, designTokens=$designTokens)"
}
