package app.models

import app.socketmodels.ParticipantInfo
import payloads.ParticipantInfoStatus

/** The media room as self joined it: the peers already in and self's stage status. */
data class RoomJoinedPayload(val peers: List<ParticipantInfo>, val stageStatus: ParticipantInfoStatus)
