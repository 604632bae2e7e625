/*
 * Keeps a local list of waiting participants and turns the host's accept, reject and accept-all
 * actions into calls to abstract hooks that subclasses implement. Each action first checks the
 * self participant's waiting-room permission, and the list changes only when the hook's result is
 * not a Failure. Subclasses report outside changes through the protected add, remove and drop
 * helpers, which match entries by id. Every list change goes through emitEvent, so the
 * participants snapshot it sends is built after the change.
 */
package app.waitlist

import base.BaseController
import base.ControllerListener
import app.hive2.ParticipantController
import app.participant.RoomParticipants
import app.participant.SelfParticipant
import app.room.host.HostController
import app.model.WaitlistedParticipant as Participant
import app.model.PermissionFlags
import app.listeners.ParticipantListener
import kotlinx.coroutines.CoroutineScope
import observability.Logger
import common.RoomResult

abstract class WaitlistController(
    private val internalEventsEmitter: BaseController<ControllerListener>,
    private val selfParticipant: SelfParticipant,
    protected val scope: CoroutineScope,
    private val participantController: ParticipantController,
    private val hostController: HostController
) :
    BaseController<ParticipantListener>(), ControllerListener {

    /**
     * addWaitingRequest keeps ids unique here; entries added by other code are not checked.
     */
    open val waitingRoom: ArrayList<Participant> = arrayListOf()

    /**
     * Fetched once at construction, but the permissions are read from it again on every call.
     */
    protected val selfState = selfParticipant.getParticipantStats()
    protected val log = Logger

    // Every waitlist event also pushes a fresh participants snapshot to the participant listeners.
    override fun emitEvent(event: (ParticipantListener) -> Unit) {
        // Waitlist listeners are notified before the snapshot goes out to the participant
        // controller's listeners.
        super.emitEvent(event)
        participantController.emitEvent {
            it.onParticipantsUpdated(RoomParticipants(participantController, hostController, this))
        }
    }

    open suspend fun rejectRequest(participant: Participant) {
        if (!selfState.getWaitingRoomPermissions().canAcceptRequests()) {
            log.warn("WaitlistController::rejectWaitlistedRequest::self cannot reject request")
            return
        }

        // Any result other than Failure counts as success; on failure the participant stays in the
        // list and no event is sent.
        doReject(participant).let {
            if (it is RoomResult.Failure) {
                log.error(
                    "WaitlistController::rejectWaitlistedRequest::failed for " + participant.id,
                    it.error
                )
            } else {
                waitingRoom.remove(participant)
                emitEvent { listener -> listener.onWaitListParticipantRejected(participant) }
            }
        }
    }

    open suspend fun acceptAllWaitingRequests() {
        if (!selfState.getWaitingRoomPermissions().canAcceptRequests()) {
            log.warn("WaitlistController::acceptAllWaitingRequests::self cannot accept requests")
            return
        }
        if (waitingRoom.isEmpty()) {
            log.info("WaitlistController::acceptAllWaitingRequests::waiting room empty")
            return
        }

        // The copy gives the hook a fixed list while waitingRoom can still change during the
        // suspending call.
        val waiting = waitingRoom.toList()

        doAcceptAll(waiting).let {
            // Only participants returned by the hook are removed, each with its own event. With
            // three waiting and two returned, one stays in the list.
            if (it is RoomResult.Success) {
                val success = it.value
                success.forEach { participant ->
                    waitingRoom.remove(participant)
                    emitEvent { listener -> listener.onWaitListParticipantAccepted(participant) }
                }
            } else if (it is RoomResult.Failure) {
                log.error("WaitlistController::acceptAllWaitingRequests", it.error)
            }
        }
    }

    open suspend fun acceptRequest(participant: Participant) {
        if (!selfState.getWaitingRoomPermissions().canAcceptRequests()) {
            log.warn("WaitlistController::acceptWaitlistedRequest::self cannot accept request")
            return
        }

        doAccept(participant).let {
            if (it is RoomResult.Failure) {
                log.error(
                    "WaitlistController::acceptWaitlistedRequest::failed for " + participant.id,
                    it.error
                )
            } else {
                waitingRoom.remove(participant)
                emitEvent { listener -> listener.onWaitListParticipantAccepted(participant) }
            }
        }
    }

    protected fun removeWaitingRequest(peerId: String) {
        // An unknown id returns quietly, with no event.
        val participant = waitingRoom.firstOrNull { it.id == peerId } ?: return
        waitingRoom.remove(participant)
        // Reported to listeners as an acceptance, whereas dropWaitingRequest reports a close.
        emitEvent { it.onWaitListParticipantAccepted(participant) }
    }

    protected fun dropWaitingRequest(peerId: String) {
        val participant = waitingRoom.firstOrNull { it.id == peerId } ?: return
        waitingRoom.remove(participant)
        emitEvent { it.onWaitListParticipantClosed(participant) }
    }

    protected fun addWaitingRequest(id: String, name: String?, picture: String?) {
        // A missing name or picture becomes an empty string, and the flags start all false.
        val participant = Participant(
            id,
            name ?: "",
            picture ?: "",
            null,
            false,
            null,
            PermissionFlags(false, false, false),
            "",
            participantController,
            this,
            scope
        )

        // A repeated id is ignored and sends no joined event.
        if (waitingRoom.all { it.id != participant.id }) {
            waitingRoom.add(participant)
            emitEvent { it.onWaitListParticipantJoined(participant) }
        }
    }

    /**
     * Callers log the error on Failure and treat any other result as success.
     */
    protected abstract suspend fun doReject(participant: Participant): RoomResult<Unit, Exception>
    protected abstract suspend fun doAccept(participant: Participant): RoomResult<Unit, Exception>
    protected abstract suspend fun doAcceptAll(participants: List<Participant>): RoomResult<List<Participant>, Exception>

}
