package app.hive2

import app.participant.Participant

interface ParticipantsController {
  /**
   * Pairs the peer after its stage update with the stage status it had before.
   */
  data class UpdatePeerStageStatusResult(
    val oldStageStatus: StageStatus,
    val updatedPeer: Participant
  )

  fun updateActiveParticipantsWithPriorities(
    peersWithPriorities: List<PeerWithPriority>,
    force: Boolean = false
  )

  suspend fun refreshGridParticipantsHive(force: Boolean = false)
}
