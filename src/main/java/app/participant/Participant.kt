package app.participant

import app.hive2.ParticipantController
import app.hive2.StageStatus
import app.model.PermissionFlags
import app.room.host.HostController
import app.settings.ParticipantSettings
import entities.BaseParticipant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import payloads.ParticipantInfoStatus
import payloads.PeerUserEvent
import webrtc.LocalVideoTrack

/**
 * A participant of the meeting: who it is, its media and stage state, and the controllers that
 * act for it. SelfParticipant is the local one; ParticipantSnapshot copies one at a moment.
 */
open class Participant(
    override val id: String,
    open val userId: String,
    open var name: String,
    open val customParticipantId: String?,
    open val isHost: Boolean,
    open val avatarUrl: String?,
    open val flags: PermissionFlags,
    open val presetName: String,
    val participantController: ParticipantController,
    val hostController: HostController,
    val selfPermissions: ParticipantSettings,
) : BaseParticipant {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    var audioEnabled = flags.isAudioOn()
        private set
    var videoEnabled = flags.isVideoOn()
        private set

    /** The hive controller's name for audioEnabled. */
    val audioOn: Boolean get() = audioEnabled

    var displayName: String
        get() = name
        set(value) {
            name = value
        }
    private var participantStats: Any? = null

    var pinned: Boolean = false
        private set

    var stageStatus: StageStatus = if (flags.isOnStage()) StageStatus.ON_STAGE else StageStatus.OFF_STAGE

    /** The participant's video track once its video is on; null while it has none. */
    var dataSource: LocalVideoTrack? = null

    /** Set for the local participant once the room is joined. */
    var roomJoined: Boolean = false

    val peerId: String
        get() = id

    fun setPinned(pinned: Boolean) {
        this.pinned = pinned
    }

    fun getScope(): CoroutineScope = scope

    fun isAudioEnabled(): Boolean = audioEnabled

    fun setAudioEnabled(enabled: Boolean) {
        audioEnabled = enabled
    }

    fun isVideoEnabled(): Boolean = videoEnabled

    fun setVideoEnabled(enabled: Boolean) {
        videoEnabled = enabled
    }

    fun setVideoTrack(track: LocalVideoTrack?) {
        dataSource = track
    }

    fun setParticipantStats(stats: Any?) {
        participantStats = stats
    }

    fun getPermissions(): ParticipantSettings = selfPermissions

    /** Asks the host controls to turn this participant's audio off. */
    open fun disableAudio() {}

    /** Asks the host controls to turn this participant's video off. */
    open fun disableVideo() {}
}

/**
 * The participant a room node peer stands for: self's own object for self's id, else a new one
 * with the peer's media and stage flags and the local participant's permissions.
 */
fun PeerUserEvent.Companion.fromPeerUser(
    peer: PeerUserEvent,
    selfParticipant: SelfParticipant,
    participantController: ParticipantController,
    hostController: HostController,
): Participant {
    if (peer.id == selfParticipant.id) return selfParticipant
    val onStage = peer.stageStatus == ParticipantInfoStatus.ON_STAGE
    return Participant(
        peer.id,
        peer.userId,
        peer.name,
        peer.customParticipantId,
        false,
        peer.picture,
        PermissionFlags(peer.videoEnabled, peer.audioEnabled, onStage),
        "",
        participantController,
        hostController,
        selfParticipant.getPermissions(),
    )
}
