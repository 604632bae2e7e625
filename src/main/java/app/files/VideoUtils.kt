package app.files

import app.participant.Participant
import io.dyte.core.VideoView

/** The video tiles of a meeting: one per participant, one per screen share, and the self preview. */
interface VideoUtils {
    fun createVideoView(participant: Participant): VideoView

    fun getPreviewView(): VideoView

    fun dispose()

    fun removeParticipant(participant: Participant)

    fun removeScreenShare(participant: Participant)

    fun createScreenShareView(participant: Participant): VideoView
}
