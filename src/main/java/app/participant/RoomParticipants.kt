/*
 * Fronts room-wide participant actions and queries using the participant, host and waitlist
 * controllers. Actions such as accepting waitlisted requests, muting audio, kicking everyone and
 * changing page are launched on one private single-threaded scope and return at once without
 * waiting for the result. Most reads go straight to the controllers on the caller's thread, while
 * the pinned-participant read runs on the scope's thread.
 */
package app.participant

import app.hive2.ParticipantController
import app.model.WaitlistedParticipant
import app.room.host.HostController
import app.waitlist.WaitlistController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class RoomParticipants (
    private val participantController: ParticipantController,
    private val hostController: HostController,
    private val waitlistController: WaitlistController,
) {

    /**
     * Backs every launched action and the pinned lookup with one dedicated thread, so launched
     * work starts in the order it was requested.
     */
    private val scope = CoroutineScope(newSingleThreadContext("DyteRoomParticipants"))

    fun acceptAllWaitingRequests() {
        scope.launch {
            waitlistController.acceptAllWaitingRequests()
        }
    }

    fun disableAllAudio() {
        scope.launch {
            hostController.muteAllAudio(true)
        }
    }

    fun getParticipants(): List<Participant> {
        // Copies the active list, then keeps only the first entry for each id; active ids a, b, a
        // give a, b.
        return participantController.activeParticipants.toList().distinctBy { it.id }
    }

    fun isAudioEnabled(): Boolean {
        return participantController.pageState.isAudioEnabled
    }

    fun isVideoEnabled(): Boolean {
        return participantController.pageState.isVideoEnabled
    }

    fun getAudioCount(): Int {
        return participantController.pageState.audioCount
    }

    fun getPresentParticipants(): List<Participant> {
        return participantController.joinedParticipants.toList()
    }

    /** The hive controller's name for the present participants. */
    fun getJoinedParticipants(): List<Participant> = getPresentParticipants()

    fun getParticipantCount(): Int {
        return participantController.pageState.participantCount
    }

    fun getPinnedParticipant(): Participant? {
        // Blocks the caller until the scope's thread has read the pinned participant
        return runBlocking {
            withContext(scope.coroutineContext) {
                participantController.getPinnedParticipant()
            }
        }
    }

    fun getAllParticipants(): List<ParticipantSnapshot> {
        return participantController.getParticipantList()
    }


    fun getWaitlist(): List<WaitlistedParticipant> {
        return waitlistController.waitingRoom
    }

    fun kickAllParticipants() {
        scope.launch {
            hostController.kickAll()
        }
    }

    fun setPage(page: Int) {
        // A negative page throws IllegalArgumentException on the caller's thread before anything
        // is launched; page 0 is accepted.
        require(page >= 0) { "page number cant be negative" }
        scope.launch {
            participantController.setPage(page)
        }
    }
}
