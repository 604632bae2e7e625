package app.files

import app.participant.Participant
import io.dyte.core.VideoView

/** The video views of the meeting: one per participant, one per screen share and self's preview. */
interface VideoUtils {
    fun createVideoView(participant: Participant): VideoView?

    fun createScreenShareView(participant: Participant): VideoView?

    fun getPreviewView(): VideoView?

    fun removeParticipant(participant: Participant)

    fun removeScreenShare(participant: Participant)

    fun dispose()
}
