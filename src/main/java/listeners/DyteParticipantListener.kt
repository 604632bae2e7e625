/*
 * Participant events reach an implementer through default methods that do nothing, so a listener
 * overrides only the events it needs. ParticipantListener in this package routes onJoined to its
 * own onParticipant. onActive is the only method that hands over a ParticipantController instead
 * of a Participant.
 */
package listeners

import app.hive2.ParticipantController
import app.participant.Participant
import participant.JoinedParticipantsEvent

/** Hears the meeting's participant list change: joins, leaves, pages, pins and speakers. */
interface DyteParticipantListener {
    fun onUpdate() {}

    fun onChatUpdated() {}

    fun onActiveSpeakerChanged(participant: Participant) {}

    fun onNoActiveSpeaker() {}

    fun onPinned(participant: Participant) {}

    fun onUnpinned(participant: Participant) {}

    fun onJoined(participant: Participant) {}

    fun onActive(participantController: ParticipantController) {}

    fun onActiveUpdated() {}

    fun onDataSource(participant: Participant) {}

    fun onPeerLeft(participant: Participant) {}

    fun onScreenShareEnded(participant: Participant) {}

    fun onSelfUpdated(event: JoinedParticipantsEvent) {}

    fun onParticipantsUpdated(participants: app.participant.RoomParticipants) {}
}
