package stage

import app.hive2.StageStatus
import app.participant.Participant
import app.participant.SelfParticipant
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The webinar stage, over the room node or the socket service: the local user's requests and the
 * host's answers, the pending requests and the stage's listeners. The two transports name the
 * host's calls differently; each pair below leads to the one that the transport overrides.
 */
abstract class StageController(selfParticipant: SelfParticipant, protected val scope: CoroutineScope) {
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

    open fun onWebSocketJoinRoom(webSocketJoinRoomModel: al.JoinRoomModel) {}

    open fun onRoomJoined(webSocketJoinRoomModel: models.JoinRoomModel) {}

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

    fun onStageStatusChanged(status: StageStatus) {}

    fun onSelfStageStatusChanged(status: StageStatus) {}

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
