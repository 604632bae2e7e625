/*
 * Holds a participant's stage state and maps the payload join status onto it.
 */
package app.hive2

import payloads.ParticipantInfoStatus as PeerStageStatus

enum class StageStatus {
  OFF_STAGE,
  REQUESTED_TO_JOIN_STAGE,
  ACCEPTED_TO_JOIN_STAGE,
  REJECTED_TO_JOIN_STAGE,
  ON_STAGE;

  /**
   * Gives lower camel case names, such as ON_STAGE to "onStage".
   */
  override fun toString(): String {
    return when (this) {
      OFF_STAGE -> "offStage"
      REQUESTED_TO_JOIN_STAGE -> "requestedToJoinStage"
      ACCEPTED_TO_JOIN_STAGE -> "acceptedToJoinStage"
      REJECTED_TO_JOIN_STAGE -> "rejectedToJoinStage"
      ON_STAGE -> "onStage"
    }
  }

  companion object {
    /**
     * Null or any status other than the three listed maps to OFF_STAGE, so REJECTED_TO_JOIN_STAGE
     * is never returned here.
     */
    fun fromJoinStatus(joinStatus: PeerStageStatus?): StageStatus {
      return when (joinStatus) {
        PeerStageStatus.REQUESTED_TO_JOIN_STAGE -> REQUESTED_TO_JOIN_STAGE
        PeerStageStatus.ACCEPTED_TO_JOIN_STAGE -> ACCEPTED_TO_JOIN_STAGE
        PeerStageStatus.ON_STAGE -> ON_STAGE
        else -> OFF_STAGE
      }
    }
  }
}
