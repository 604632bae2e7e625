package app.listeners

import app.model.WaitlistedParticipant

/** Hears the waiting room: a peer joined it, was admitted, turned away or left it. */
interface ParticipantListener {
    fun onWaitListParticipantJoined(participant: WaitlistedParticipant) {}

    fun onWaitListParticipantAccepted(participant: WaitlistedParticipant) {}

    fun onWaitListParticipantRejected(participant: WaitlistedParticipant) {}

    fun onWaitListParticipantClosed(participant: WaitlistedParticipant) {}
}
