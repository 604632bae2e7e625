/*
 * Keeps the waiting room in step with a socket handler and reports the outcome of this
 * participant's own waiting request. Construction starts collecting the handler's event flow in
 * the given scope and attaches a listener to the subscriber slot. Joining a room with the waiting
 * room enabled then fetches the full list once. Incoming lists are compared by id with the current
 * waiting room, and accept and reject calls are forwarded to the handler.
 */
package waitingroom.hive

import base.BaseController
import base.ControllerListener
import app.hive2.ParticipantController
import app.model.WaitlistedParticipant as Participant
import app.participant.MeetingEvent
import app.participant.SelfParticipant
import common.RoomResult
import app.room.host.HostController
import app.join.JoinRoomModel
import app.waitlist.SubscriberSlot
import app.waitlist.SubscriberSlot.SubscriberCallbacks
import app.waitlist.WaitlistController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.runBlocking

class HiveWaitlistController(
    private val waitlistHostSocket: WaitlistHostSocketHandler,
    private val waitlistSubscription: SubscriberSlot,
    internalEventsEmitter: BaseController<ControllerListener>,
    selfParticipant: SelfParticipant,
    scope: CoroutineScope,
    participantController: ParticipantController,
    hostController: HostController
) : WaitlistController(
    internalEventsEmitter,
    selfParticipant,
    scope,
    participantController,
    hostController
) {
    /**
     * Each callback sets the self participant's state, notifies the internal listeners and then
     * detaches itself from the slot; on acceptance, onWaitlistCleanup is sent only after
     * onAccepted.
     */
    private val waitlistListener = object : SubscriberCallbacks {
        override fun onAccepted() {
            selfParticipant.setState(MeetingEvent.ACCEPTED)
            internalEventsEmitter.notifyListeners { it.onAccepted() }
            internalEventsEmitter.notifyListeners { it.onWaitlistCleanup() }

            waitlistSubscription.detach(this)
        }

        override fun onRejected() {
            selfParticipant.setState(MeetingEvent.REJECTED)
            internalEventsEmitter.notifyListeners { it.onRejected() }
            waitlistSubscription.detach(this)
        }
    }

    init {
        // The flow is collected in scope for as long as that scope is active, and onEach handles
        // events one at a time in arrival order.
        waitlistHostSocket.events().onEach { handleEvent(it) }.launchIn(scope)
        waitlistSubscription.attach(waitlistListener)
    }

    /**
     * Update carries a full list that is compared with the current one, while Removed drops a
     * single request by its id.
     */
    private fun handleEvent(event: WaitlistEvent) {
        when (event) {
            is WaitlistEvent.Update -> applyWaitlistUpdate(event.items)
            is WaitlistEvent.Removed -> removeWaitingRequest(event.id)
        }
    }

    // Drops requests that are no longer on the host's list and adds newly arrived ones.
    private fun applyWaitlistUpdate(list: List<WaitlistEntry>) {
        // Both maps are keyed by id, so a duplicate id in the incoming list keeps only its last
        // entry. Matching uses id, but dropping passes requestId. Example: current {a, b} and
        // update {b, c} drop a and add c, and b stays as it is.
        val current = waitingRoom.associateBy { it.id }
        val updated = list.associateBy { it.id }

        current.values.filter { !updated.containsKey(it.id) }
            .forEach { dropWaitingRequest(it.requestId) }

        updated.values.filter { !current.containsKey(it.id) }
            .forEach { addWaitingRequest(it.id, it.name, it.imageUrl) }
    }

    override fun onRoomJoined(webSocketJoinRoomModel: JoinRoomModel) {
        super.onRoomJoined(webSocketJoinRoomModel)
        if (selfState.roomConfig().isWaitingRoomEnabled) {
            // runBlocking makes the join callback wait until the initial list is fetched and
            // applied; a failed fetch is only logged and leaves the waiting room unchanged.
            runBlocking(scope.coroutineContext) {
                when (val result = waitlistHostSocket.fetchWaitlist()) {
                    is RoomResult.Success -> applyWaitlistUpdate(result.value)
                    is RoomResult.Failure -> log.error(
                        "WaitlistController::onRoomJoined::failed to get waitlisted participants",
                        result.error
                    )
                }
            }
        }
    }

    override suspend fun doAcceptAll(participants: List<Participant>): RoomResult<List<Participant>, Exception> {
        // The ids are taken from waitingRoom, not from the participants argument; any result other
        // than Failure is reported as success carrying the given list.
        val ids = waitingRoom.map { it.id }
        val result = waitlistHostSocket.acceptRequests(ids)
        return when (result) {
            is RoomResult.Failure -> RoomResult.Failure(result.error)
            else -> RoomResult.Success(participants)
        }
    }

    /**
     * A single id is wrapped in a list for the batch socket call, and the handler's result is
     * returned unchanged.
     */
    override suspend fun doReject(participant: Participant): RoomResult<Unit, Exception> {
        return waitlistHostSocket.rejectRequests(listOf(participant.id))
    }

    override suspend fun doAccept(participant: Participant): RoomResult<Unit, Exception> {
        return waitlistHostSocket.acceptRequests(listOf(participant.id))
    }
}
