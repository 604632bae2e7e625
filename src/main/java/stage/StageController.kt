package stage

import app.hive2.ParticipantController
import app.hive2.SelfController
import app.hive2.StageStatus
import app.participant.AccessState
import app.participant.Participant
import app.participant.SelfParticipant
import app.participant.StageAccess
import app.settings.ParticipantSettings
import base.ControllerListener
import settings.MeetingType
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The webinar stage, over the room node or the socket service: the local user's requests and the
 * host's answers, the pending requests and the stage's listeners. The two transports name the
 * host's calls differently; each pair below leads to the one that the transport overrides. The
 * room's join reaches it as an internal event (onWebSocketJoinRoom over the room node, onRoomJoined
 * over the socket service).
 */
abstract class StageController(selfParticipant: SelfParticipant, protected val scope: CoroutineScope) : ControllerListener {
    private val listeners = CopyOnWriteArrayList<StageListener>()

    /** The peers that asked to join the stage and wait for the host. */
    val stageRequests: MutableList<Participant> = mutableListOf()

    fun requestedPeers(): MutableList<Participant> = stageRequests

    fun addListener(listener: StageListener) {
        listeners.addIfAbsent(listener)
    }

    fun removeListener(listener: StageListener) {
        listeners.remove(listener)
    }

    fun notifyListeners(event: StageListener.() -> Unit) {
        listeners.forEach(event)
    }

    open val stagePeers: List<Participant> get() = getStageParticipants()

    open fun getStageParticipants(): List<Participant> = stagePeers

    open fun registerSocketListeners(): Unit = registerListeners()

    open fun registerListeners(): Unit = registerSocketListeners()

    abstract suspend fun requestAccess()

    abstract suspend fun cancelRequestAccess()

    abstract suspend fun join()

    abstract suspend fun leave()

    open suspend fun acceptRequest(peerId: String): Unit = grantAccess(peerId)

    open suspend fun grantAccess(peerId: String): Unit = acceptRequest(peerId)

    open suspend fun rejectRequest(peerId: String): Unit = denyAccess(peerId)

    open suspend fun denyAccess(peerId: String): Unit = rejectRequest(peerId)

    open suspend fun acceptAllRequests(): Unit = grantAccessAll()

    open suspend fun grantAccessAll(): Unit = acceptAllRequests()

    open suspend fun removePeerFromStage(peerId: String): Unit = kick(peerId)

    open suspend fun kick(peerId: String): Unit = removePeerFromStage(peerId)
}

/** What the stage tells its listeners. */
interface StageListener {
    fun onStageRequestsChanged(requests: List<Participant>) {}

    /** Self's stage status changed. */
    fun onStageStatusChanged(status: StageStatus) {}

    fun onPeerAdded(participant: Participant) {}

    fun onPeerWithdrawn(participant: Participant) {}

    fun onPeerUpdated(participant: Participant) {}

    fun onPeerStoppedPresenting(participant: Participant) {}

    fun onRequestRejected(participant: Participant) {}

    fun onPeerRemoved(participant: Participant) {}

    fun onPeerLeft(participant: Participant) {}

    fun onPeerStageOn(participant: Participant) {}

    fun onPeerStageOff(participant: Participant) {}

    fun onPeerRequestStage(participant: Participant) {}

    fun onRequestAccepted() {}

    fun onStageLeft() {}

    fun onStageJoined() {}

    fun onStageHidden() {}

    fun onStageReset() {}
}

/** A participant's stage status under the name the room node's stage uses. */
internal var Participant.state: StageStatus
    get() = stageStatus
    set(value) {
        stageStatus = value
    }

/** The pinned participant, if any. */
internal val ParticipantController.pinnedParticipant: Participant? get() = getPinnedParticipant()

/** The participants of the current page. */
internal class ActiveParticipantsState(val participants: List<Participant>)

internal val ParticipantController.activeParticipantsState: ActiveParticipantsState get() = ActiveParticipantsState(activeParticipants)

/** The local participant, as the self controller holds it. */
internal val SelfController.selfParticipant: SelfParticipant get() = getSelfParticipant()

/** The local participant's preset settings, which the stage's checks read. */
internal val SelfParticipant.participantStats: ParticipantSettings get() = getParticipantStats()

/** The stage status that the join-room reply names (StageStatus.toString); OFF_STAGE when it names none. */
fun StageStatus.Companion.lookup(status: String?): StageStatus = StageStatus.values().firstOrNull { it.toString() == status } ?: StageStatus.OFF_STAGE

/** Whether the preset's host controls let this participant grant, deny and remove stage access. */
class HostPermissions(val canHost: Boolean)

/** The stage as the preset sets it: enabled in webinars and livestreams, and how this participant gets on it. */
class StageRequestSettings(val enabled: Boolean, val access: StageAccess)

/** Who may present: ALLOWED goes on the stage at once, others ask a host. */
class PresenterAccess(private val state: AccessState) {
    fun state(): AccessState = state

    fun presenter(): PresenterAccess = this
}

/** Whether this participant may answer webinar stage requests. */
class WebinarPermissions(val isAllowed: Boolean)

val ParticipantSettings.hostPermissions: HostPermissions get() = HostPermissions(getHostControlsAllowed())

val ParticipantSettings.request: StageRequestSettings
    get() {
        val enabled = getMeetingType() == MeetingType.WEBINAR || getMeetingType() == MeetingType.LIVESTREAM
        val access = when {
            !enabled -> StageAccess.NOT_ALLOWED
            getHostControlsAllowed() -> StageAccess.ALLOWED
            else -> StageAccess.CAN_REQUEST
        }
        return StageRequestSettings(enabled, access)
    }

fun ParticipantSettings.webinarPermissions(): WebinarPermissions = WebinarPermissions(getHostControlsAllowed())

fun ParticipantSettings.accessSettings(): PresenterAccess =
    PresenterAccess(if (request.access == StageAccess.ALLOWED) AccessState.ALLOWED else AccessState.NOT_ALLOWED)
