package listeners

import app.participant.Participant

/** Hears each participant that joins, as [onParticipant]; does nothing unless overridden. */
interface ParticipantListener : DyteParticipantListener {
    fun onParticipant(participant: Participant) {}

    override fun onJoined(participant: Participant) = onParticipant(participant)
}
