package app.model

import app.hive2.ParticipantController
import app.waitlist.WaitlistController
import kotlinx.coroutines.CoroutineScope

/** A peer in the waiting room, waiting for a host to admit it. */
class WaitlistedParticipant(
    val id: String,
    val name: String,
    val picture: String,
    val customParticipantId: String?,
    val isHost: Boolean,
    val metadata: String?,
    val flags: PermissionFlags,
    val presetName: String,
    val participantController: ParticipantController,
    val waitlistController: WaitlistController,
    val scope: CoroutineScope,
) {
    /** The waiting room's request of this peer, which the room keys by the peer's id. */
    val requestId: String get() = id
}
