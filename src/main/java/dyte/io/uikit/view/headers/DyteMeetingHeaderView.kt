/*
 * A meeting header that inflates its child indicators, hands each one the bound meeting, and keeps
 * the grid paginator and a switch-camera button in step with meeting events. bindMeeting stores
 * the meeting, registers three listeners, wires the camera button and activates the children.
 * onDetachedFromWindow removes those listeners and clears the stored meeting, so a reattached
 * header needs bindMeeting again. Every constructor runs init, so the lateinit children are set
 * before applyDesignTokens or bindMeeting touch them.
 */
package dyte.io.uikit.view.headers

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import dyte.io.uikit.view.DyteClockView
import dyte.io.uikit.view.DyteGridPaginatorView
import dyte.io.uikit.view.DyteLiveStreamIndicator
import dyte.io.uikit.view.DyteMeetingTitleView
import dyte.io.uikit.view.DyteParticipantCountView
import dyte.io.uikit.view.DyteRecordingIndicator
import dyte.uikit.ChatLayoutIds
import dyte.uikit.ChatViewIds
import listeners.DyteMeetingListener
import listeners.DyteParticipantListener
import stage.StageListener as DyteStageListener
import app.participant.RoomParticipants
import settings.MeetingType
import core.Meeting
import theme.DesignTokens
import dyte.io.uikit.view.ViewVisibilityUtil
import app.hive2.StageStatus

class DyteMeetingHeaderView : DyteHeaderView {

    private lateinit var liveStreamIndicator: DyteLiveStreamIndicator
    private lateinit var meetingTitleView: DyteMeetingTitleView
    private lateinit var meetingClockView: DyteClockView
    private lateinit var switchCameraImageView: ImageView
    private lateinit var recordingIndicator: DyteRecordingIndicator
    private lateinit var paginator: DyteGridPaginatorView
    private lateinit var participantCountView: DyteParticipantCountView

    /**
     * Null before bindMeeting and after detach. Listeners read it when they fire instead of
     * capturing a meeting, so camera-visibility callbacks after detach do nothing.
     */
    private var meeting: Meeting? = null

    private val meetingEventListener = object : DyteMeetingListener {

        override fun setAudioEnabled(isEnabled: Boolean) {
            super.setAudioEnabled(isEnabled)
            meeting?.let { updateSwitchCameraVisibility(it) }
        }
    }
    private val participantListener = object : DyteParticipantListener {
        override fun onParticipantsUpdated(participants: RoomParticipants) {
            super.onParticipantsUpdated(participants)
            // Paginator visibility depends on the participant count, so it is recomputed on every
            // participant update.
            updatePaginator()
        }
    }
    private val stageListener = object : DyteStageListener {
        override fun onStageStatusChanged(stageStatus: StageStatus) {
            super.onStageStatusChanged(stageStatus)
            // The stage tells from its socket's thread; the view changes on the UI thread.
            post { meeting?.let { updateSwitchCameraVisibility(it) } }
        }
    }

    constructor(context: Context) : super(context) {
        init(null, 0, 0)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(attrs, 0, 0)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init(attrs, defStyleAttr, 0)
    }

    private fun init(attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) {
        // Inflates into this view itself. Each findViewById below expects the layout to contain
        // that id.
        View.inflate(context, ChatLayoutIds.view_dyte_meeting_header, this)

        liveStreamIndicator = findViewById(ChatViewIds.dytelivestreamindicator_dyte_header)
        meetingTitleView = findViewById(ChatViewIds.dytemeetingtitletextview_dyte_header)
        meetingClockView = findViewById(ChatViewIds.dyteclockview_dyte_header)
        switchCameraImageView = findViewById(ChatViewIds.imageview_dyte_header_switch_camera)
        recordingIndicator = findViewById(ChatViewIds.dyterecordingindicator_dyte_header)
        paginator = findViewById(ChatViewIds.dytegridpaginatorview_dyte_header)
        participantCountView = findViewById(ChatViewIds.dyteparticipantcountview_dyte_header)
    }

    override fun applyDesignTokens(designTokens: DesignTokens) {
        // Only four of the seven children receive tokens. The live-stream indicator, paginator and
        // switch-camera image are left as inflated.
        super.applyDesignTokens(designTokens)

        meetingTitleView.applyDesignTokens(designTokens)
        recordingIndicator.applyDesignTokens(designTokens)
        participantCountView.applyDesignTokens(designTokens)
        meetingClockView.applyDesignTokens(designTokens)
    }

    fun bindMeeting(meeting: Meeting) {
        this.meeting = meeting
        // The listeners are added before the children activate. Later meeting events then reach
        // this header as well as the children.
        meeting.addMeetingListener(meetingEventListener)
        meeting.addParticipantListener(participantListener)
        meeting.addStageListener(stageListener)

        bindSwitchCamera(meeting)

        meetingTitleView.activate(meeting)
        participantCountView.activate(meeting)
        recordingIndicator.activate(meeting)
        meetingClockView.activate(meeting)
        paginator.activate(meeting)
        liveStreamIndicator.activate(meeting)

        // Sets the paginator's starting state, since the participant listener only reacts to later
        // updates.
        updatePaginator()
    }

    override fun onDetachedFromWindow() {
        meeting?.removeMeetingListener(meetingEventListener)
        meeting?.removeParticipantListener(participantListener)
        meeting?.removeStageListener(stageListener)
        meeting = null

        // Clears the click handler, which captures this view.
        switchCameraImageView.setOnClickListener(null)

        super.onDetachedFromWindow()
    }

    private fun bindSwitchCamera(meeting: Meeting) {
        switchCameraImageView.setOnClickListener {
            switchToNextStream()
        }
        updateSwitchCameraVisibility(meeting)
    }

    // Switches to the first video device whose type differs from the selected one
    private fun switchToNextStream() {
        meeting?.let { meeting ->
            val selected = meeting.localUser.selectedVideoDevice
            // first throws if no device has a different type, for example when only one camera is
            // listed. If the selected device has type A and the devices are [A, B], B is chosen.
            // If nothing is selected, the first device whose type is non-null is chosen.
            val next = meeting.localUser.videoDevices.first { description ->
                description.type != selected?.type
            }
            meeting.localUser.setVideoDevice(next)
        }
    }

    private fun updatePaginator() {
        // The paginator is hidden when the meeting type is HIVE or the count is exactly 1. A
        // non-HIVE meeting with 3 participants shows it, and with 1 participant hides it. With no
        // meeting, both sides compare null and the paginator is shown.
        if ((meeting?.localUser?.getMeetingType() != MeetingType.HIVE) && (meeting?.participants?.getParticipantCount() != 1)) {
            ViewVisibilityUtil.show(paginator)
        } else {
            ViewVisibilityUtil.hide(paginator)
        }
    }

    private fun updateSwitchCameraVisibility(meeting: Meeting) {
        // The button shows only while the local user is on stage and camera switching is allowed.
        if (meeting.localUser.stageStatus == StageStatus.ON_STAGE && meeting.localUser.canSwitchCamera) {
            switchCameraImageView.visibility = View.VISIBLE
        } else {
            // The button is set to GONE only when it is VISIBLE, so an INVISIBLE state set
            // elsewhere is kept.
            if (switchCameraImageView.visibility == View.VISIBLE) {
                switchCameraImageView.visibility = View.GONE
            }
        }
    }
}
