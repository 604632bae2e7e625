/*
 * Drives PollsSocketServiceController end to end between peers of one MeetingServer room. Each
 * peer opens its own SockratesSocketService, joins room-1 and wraps the socket in a controller
 * whose permissions allow everything. Client copies every listener callback into blocking queues,
 * so a test thread waits with next() for each update in arrival order. Sockets are kept in a list
 * so tearDown can disconnect and reset each one before stopping the server.
 */
package app.polls

import app.permissions.PermissionsProvider
import app.polls.listener.PollListener
import app.polls.model.Poll
import app.polls.model.PollOption
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import socketservice.SocketEvent
import socketservice.SockratesSocketService
import standin.MeetingServer
import java.util.concurrent.LinkedBlockingQueue
import testing.next

/** Polls over the socket service, between clients of the stand-in meeting server. */
@RunWith(RobolectricTestRunner::class)
class PollsSocketServiceControllerTest {
    private val server = MeetingServer().start()
    /**
     * Every socket that join() opens is recorded here, including a late joiner, so tearDown
     * reaches all of them.
     */
    private val sockets = mutableListOf<SockratesSocketService>()
    /**
     * Allowing create, view and vote leaves the controller's own checks and the server as the only
     * things that decide an outcome.
     */
    private val allowed = object : PermissionsProvider {
        override fun canCreatePoll() = true

        override fun canViewPoll() = true

        override fun canVote() = true
    }

    @After
    fun tearDown() {
        // disconnect suspends, so all sockets are disconnected inside runBlocking before any reset
        // and before the server stops.
        runBlocking { sockets.forEach { it.disconnect() } }
        sockets.forEach { it.reset() }
        server.stop()
    }

    private class Client(val polls: PollsSocketServiceController) : PollListener {
        /**
         * Blocking queues let the test thread wait until the socket's thread delivers a callback.
         */
        val added = LinkedBlockingQueue<Poll>()
        val changed = LinkedBlockingQueue<List<Poll>>()

        override fun onPollAdded(poll: Poll) {
            added.add(poll)
        }

        override fun onPollsChanged(polls: List<Poll>) {
            // The list is copied, so a later change to the controller's list cannot alter an
            // update already queued.
            changed.add(polls.toList())
        }
    }

    /**
     * The socket connects, then joins the room with its peer id as payload. The listener is added
     * before subscribe so no update sent after subscribing is missed.
     */
    private suspend fun join(peerId: String): Client {
        val socket = SockratesSocketService("meeting.test", peerId, "room-1", "token", true).also { sockets += it }
        socket.connect()
        socket.request(SocketEvent.RoomEvent.JOIN_ROOM.id, peerId.toByteArray())
        return Client(PollsSocketServiceController(allowed, socket)).also {
            it.polls.addListener(it)
            it.polls.subscribe()
        }
    }

    /**
     * Gives votes per option in option order: one vote on the second option gives [0, 1].
     */
    private fun counts(poll: Poll) = poll.options.map { it.count }

    @Test
    fun pollCreatedByOneClientAndVotedByAnotherIsCountedForBoth() = runBlocking {
        val creator = join("peer-a")
        val voter = join("peer-b")

        creator.polls.createPoll("Lunch?", listOf("Pizza", "Soup"), anonymous = false, hideVotes = false)
        // The creator's poll also comes back to the creator through the server, so both clients
        // see onPollAdded.
        val poll = voter.added.next()
        assertEquals("Lunch?", creator.added.next().question)
        assertEquals("peer-a", poll.createdBy)

        // Each client's first onPollsChanged after the add is drained, so the next next() returns
        // the list after the vote.
        voter.changed.next()
        creator.changed.next()
        voter.polls.vote(poll, poll.options[1])
        // single() also checks that the room still holds one poll. The vote went to options[1], so
        // the counts are [0, 1].
        assertEquals(listOf(0, 1), counts(voter.changed.next().single()))
        val seen = creator.changed.next().single()
        assertEquals(listOf(0, 1), counts(seen))
        assertEquals("peer-b", seen.options[1].votes.single().id)

        // A client that joins later loads the same list.
        val late = join("peer-c")
        // The late client loads explicitly instead of waiting for an update, and its polls
        // property then reflects the server's tally.
        late.polls.loadPolls()
        assertEquals(listOf(0, 1), counts(late.polls.polls.single()))
    }

    @Test
    fun invalidPollsAreNotSentAndAVoteOnAnUnknownPollCountsNothing() = runBlocking {
        val creator = join("peer-a")
        val voter = join("peer-b")
        // A blank question, a single option and a blank option are each refused before sending, so
        // the first poll the voter sees is "Tea?".
        creator.polls.createPoll(" ", listOf("Yes", "No"), false, false)
        creator.polls.createPoll("Only one?", listOf("Yes"), false, false)
        creator.polls.createPoll("Blank option?", listOf("Yes", " "), false, false)
        creator.polls.createPoll("Tea?", listOf("Yes", "No"), false, false)
        val poll = voter.added.next()
        assertEquals("Tea?", poll.question)
        voter.changed.next()

        // A copy with an unknown id and an option that is not in the poll both name nothing the
        // server counts. Only the third vote moves the tally to [1, 0].
        voter.polls.vote(poll.copy(id = "poll-404"), poll.options[0])
        voter.polls.vote(poll, PollOption("Maybe", emptyList(), 0))
        voter.polls.vote(poll, poll.options[0])
        // Only the last vote is counted: the first update the room sees already holds it.
        assertEquals(listOf(1, 0), counts(voter.changed.next().single()))
        // None of the refused polls entered the list.
        assertEquals(1, voter.polls.polls.size)
    }
}
