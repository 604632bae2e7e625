package listeners

import app.participant.Participant
import entities.BaseParticipant

/** Hears one participant change: its media, screen share or stage status. */
interface DyteParticipantUpdateListener {
    fun onUpdated(participant: BaseParticipant) {}

    fun onScreenShareStarted() {}

    fun onScreenShareEnded() {}

    fun onStageStatusUpdated(participant: Participant) {}
}
