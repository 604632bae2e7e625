/*
 * Builds a participant object from the values an existing participant holds at that moment,
 * reusing its participant controller, host controller and permission settings, and carries its
 * pinned state over after construction.
 */
package app.participant

import app.hive2.ParticipantController
import app.model.PermissionFlags
import app.room.host.HostController
import app.settings.ParticipantSettings

/**
 * Every constructor value is passed straight up to Participant, so the snapshot acts as a
 * participant bound to the same controllers as its source.
 */
open class ParticipantSnapshot(
    override val id: String,
    override val userId: String,
    override var name: String,
    override val customParticipantId: String?,
    override val isHost: Boolean,
    override val avatarUrl: String?,
    override val flags: PermissionFlags,
    override val presetName: String,
    participantController: ParticipantController,
    private val _hostController: HostController,
    private val _selfPermissions: ParticipantSettings
) : Participant(
    id,
    userId,
    name,
    customParticipantId,
    isHost,
    avatarUrl,
    flags,
    presetName,
    participantController,
    _hostController,
    _selfPermissions,
) {

    companion object {
        fun from(participant: Participant) = ParticipantSnapshot(
            id = participant.id,
            userId = participant.userId,
            name = participant.name,
            customParticipantId = participant.customParticipantId,
            isHost = participant.isHost,
            avatarUrl = participant.avatarUrl,
            flags = participant.flags,
            presetName = participant.presetName,
            participantController = participant.participantController,
            _hostController = participant.hostController,
            _selfPermissions = participant.selfPermissions,
        ).also {
            // Pinned state is not a constructor parameter, so it is applied once the object
            // exists; without this step the snapshot would not reflect whether the source was
            // pinned.
            it.setPinned(participant.pinned)
        }

    }
}
