package app.socketmodels

import payloads.ParticipantInfoStatus

/** A peer of the media room as the hive controller hands it to the participant controller. */
data class ParticipantInfo(
    val id: String,
    val userId: String,
    val name: String,
    val isHost: Boolean,
    val flags: ParticipantFlags,
    val isPinned: Boolean,
    val presetInfo: PresetInfo,
    val stageStatus: ParticipantInfoStatus,
)

data class ParticipantFlags(val hidden: Boolean)

data class PresetInfo(val name: String, val id: String)

/** The room node's payloads under the names the hive controller gives them. */
typealias PeerAudioStateModel = payloads.PeerMuteModel

typealias PeerLeftModel = payloads.PeerLeftEvent

typealias SelectedPeers = payloads.SelectedPeersEvent
