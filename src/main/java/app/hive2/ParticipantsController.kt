/*
 * Declares how participants are managed in a meeting. Implementations take peer lists ranked by
 * priority and room state updates, and use them to pick the active participants and page them into
 * a grid. They also track each peer's stage status, and hand out video and screen-share views.
 * Paging and refresh calls are suspend functions, so they must run in a coroutine.
 */
package app.hive2

import app.participant.Participant
import entities.BaseParticipant
import io.dyte.core.VideoView
import listeners.DyteParticipantUpdateListener
import roomevents.RoomStateEvent
import webrtc.LocalVideoTrack

interface ParticipantsController {
  /**
   * Holds the stage status from before the change together with the updated participant, so
   * callers can tell which transition happened.
   */
  data class UpdatePeerStageStatusResult(
    val oldStageStatus: StageStatus,
    val updatedPeer: Participant
  )

  /**
   * The force flag defaults to false; callers pass true to ask for an update even when one would
   * otherwise be skipped.
   */
  fun updateActiveParticipantsWithPriorities(
    peersWithPriorities: List<PeerWithPriority>,
    force: Boolean = false
  )

  suspend fun refreshGridParticipantsHive(force: Boolean = false)

  val pageInfo: GridInfo

  val currentPageNumber: Int

  /**
   * Mutable set of peer identifier strings; a set, so each entry appears at most once.
   */
  var selectedPeers: Set<String>

  suspend fun setPage(pageNumber: Int)

  suspend fun updateActiveParticipantsHiveNode(peerIds: List<String>, shouldOverrideSelection: Boolean)

  /**
   * The result is nullable, so callers must handle a null return.
   */
  fun updatePeerStageStatus(peerId: String, updatedStageStatus: StageStatus): UpdatePeerStageStatusResult?

  fun getScreenShareView(dyteMeetingParticipant: Participant): VideoView

  fun getVideoView(dyteMeetingParticipant: Participant): VideoView?

  fun addParticipantUpdateListener(dyteMeetingParticipant: BaseParticipant, dyteParticipantUpdateListener: DyteParticipantUpdateListener)

  fun removeParticipantUpdateListener(dyteMeetingParticipant: BaseParticipant, dyteParticipantUpdateListener: DyteParticipantUpdateListener)

  fun onRoomStateUpdated(webSocketRoomStateModel: RoomStateEvent)

  fun onParticipantVideoDisabled(participant: Participant)

  fun onParticipantVideoEnabled(participant: Participant, videoTrack: LocalVideoTrack)

  fun onPeerScreenShareStarted(participant: Participant)

  fun onPeerScreenShareEnded(participant: Participant)

  fun onPeersEntriesUpdated(entries: List<PeerWithPriority>)
}
