package listeners

import app.hive2.StageStatus
import app.participant.MeetingEvent
import app.participant.SelfParticipant
import app.participant.VideoDevice

/** Hears the local participant's side of the meeting: its media, prompts, messages and removal. */
interface DyteMeetingListener {
    fun setAudioEnabled(enabled: Boolean) {}

    fun setVideoEnabled(enabled: Boolean) {}

    fun onRoomMessage(type: String, payload: HashMap<String, Any>) {}

    fun onRequestAudio() {}

    fun onRequestVideo() {}

    fun notifyMeetingEvent(event: MeetingEvent) {}

    fun onVideoDeviceChanged(videoDevice: VideoDevice) {}

    fun onRemovedFromMeeting() {}

    /** Self's stage status changed (the socket service's stage). */
    fun onSelfStageChanged(status: StageStatus) {}

    /** Self's stage status changed (the room node's stage). */
    fun onMeetingStageStatusChanged(status: StageStatus) {}

    fun onSelfParticipantUpdated(selfParticipant: SelfParticipant) {}

    fun onWaitListStatusUpdate(status: app.participant.WaitListStatus) {}

    /** The room's recording started. */
    fun onRecordingStarted() {}

    /** The room's recording stopped. */
    fun onRecordingStopped() {}

    fun onBroadcastMessage(message: socket.room.BroadcastMessage, payload: HashMap<String, Any>) {}
}
