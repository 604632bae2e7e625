/*
 * Drives meetings made by MeetingFactory against a MeetingServer started for each test, covering
 * polls, plugins, the waiting room and host controls. Every client comes from meeting(), which
 * inits it, adds its self id to the room's hosts when hostControls is set, and joins unless told
 * not to. Each meeting is recorded in meetings, so tearDown can leave each one before stopping the
 * server. The Polls and Plugins helpers push listener callbacks into LinkedBlockingQueues that
 * tests read in order with next(). State that arrives with no callback is polled with waitFor. The
 * poll and host-control scenarios run once per MeetingType, HIVE and WEBINAR, through a shared
 * private function.
 */
package core

import android.app.Activity
import app.listener.PluginListener
import app.participant.MeetingEvent
import app.participant.MeetingInfo
import app.participant.Participant
import app.plugin.Plugin
import app.plugins.PluginMessage
import app.polls.PollsController
import app.polls.listener.PollListener
import app.polls.model.Poll
import common.RoomResult
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import app.participant.WaitListStatus
import app.hive2.RoomJoinState
import listeners.DyteMeetingListener
import listeners.DyteParticipantListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import settings.MeetingType
import standin.MeetingServer
import standin.features
import java.util.concurrent.LinkedBlockingQueue
import testing.next

/** Polls, plugins, the waiting room and host controls through the meeting object on the stand-in. */
@RunWith(RobolectricTestRunner::class)
class MeetingFeaturesTest {
    /**
     * JUnit builds a new test instance for each test method, so each test gets its own server and
     * room state.
     */
    private val server = MeetingServer().start()
    /**
     * Every meeting created here, in creation order; tearDown and the index lookups in the plugin
     * test both depend on it.
     */
    private val meetings = mutableListOf<Meeting>()

    @After
    fun tearDown() {
        // Each leave is wrapped in runCatching so one failing leave neither skips the rest nor
        // keeps server.stop from running. The clients leave while the server is still up.
        runBlocking { meetings.forEach { runCatching { it.leave() } } }
        server.stop()
    }

    /** A meeting as the program creates it; a host is also one in the stand-in's room. */
    private fun meeting(info: MeetingInfo, join: Boolean = true): Meeting = runBlocking {
        // MeetingFactory.create needs an Activity, so a Robolectric activity is built and driven
        // through setup() first.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        MeetingFactory.create(activity).also {
            meetings += it
            it.init(info)
            // The host id is registered after init, when self.id is known, but before join, so the
            // server already counts the peer as a host when it joins.
            if (info.hostControls) server.room(info.id).features.hosts += it.self.id
            // With join = false the caller can attach listeners first, so it sees every event from
            // the join itself.
            if (join) it.join()
        }
    }

    /**
     * Registers itself on the meeting's poll manager, cast to PollsController, and queues each
     * added poll and each changed list for the test to take in order.
     */
    private class Polls(meeting: Meeting) : PollListener {
        val polls = meeting.pollManager as PollsController
        val added = LinkedBlockingQueue<Poll>()
        val changed = LinkedBlockingQueue<List<Poll>>()

        init {
            polls.addListener(this)
        }

        override fun onPollAdded(poll: Poll) {
            added.add(poll)
        }

        override fun onPollsChanged(polls: List<Poll>) {
            // toList stores a snapshot of the list, so a later change by the controller cannot
            // alter an update already queued.
            changed.add(polls.toList())
        }
    }

    /**
     * Ann, a host, creates a two-option poll and Ben votes. Both clients must then show the counts
     * [0, 1], and a client that joins afterwards must load the same counts.
     */
    private fun pollCreatedByOneClientAndVotedByAnother(type: MeetingType) = runBlocking {
        val ann = Polls(meeting(MeetingInfo("room-1", "Ann", meetingType = type, hostControls = true)))
        val ben = Polls(meeting(MeetingInfo("room-1", "Ben", meetingType = type)))

        ann.polls.createPoll("Lunch?", listOf("Pizza", "Soup"), anonymous = false, hideVotes = false)
        // Ben votes with the poll as his own client received it, not with Ann's object.
        val poll = ben.added.next()
        assertEquals("Lunch?", ann.added.next().question)
        // The creation's list updates are taken off both queues here, so the next next() on each
        // queue is the vote's update.
        ben.changed.next()
        ann.changed.next()

        // options[1] is "Soup". Pizza stays at 0 and Soup rises to 1, which gives the expected [0,
        // 1].
        ben.polls.vote(poll, poll.options[1])
        assertEquals(listOf(0, 1), ben.changed.next().single().options.map { it.count })
        assertEquals(listOf(0, 1), ann.changed.next().single().options.map { it.count })

        // A client that joins later loads the same list.
        val late = Polls(meeting(MeetingInfo("room-1", "Cid", meetingType = type)))
        // This reads the list at once, without waiting, so it holds only if join has already
        // loaded the existing polls by the time meeting() returns.
        assertEquals(listOf(0, 1), late.polls.polls.single().options.map { it.count })
    }

    /**
     * HIVE is the socket-service variant and WEBINAR the room-node variant, as the two test names
     * state.
     */
    @Test
    fun pollCreatedByOneClientAndVotedByAnotherShowsTheCountsToBothOverTheSocketService() = pollCreatedByOneClientAndVotedByAnother(MeetingType.HIVE)

    @Test
    fun pollCreatedByOneClientAndVotedByAnotherShowsTheCountsToBothOverTheRoomNode() = pollCreatedByOneClientAndVotedByAnother(MeetingType.WEBINAR)

    @Test
    fun aPollWithHiddenVotesReachesTheOtherClientHiddenOverTheSocketService() = runBlocking {
        val ann = Polls(meeting(MeetingInfo("room-1", "Ann", hostControls = true)))
        val ben = Polls(meeting(MeetingInfo("room-1", "Ben")))
        ann.polls.createPoll("Secret?", listOf("Yes", "No"), anonymous = false, hideVotes = true)
        // The hideVotes flag set by the creator must arrive unchanged on the other client.
        assertTrue(ben.added.next().hideVotes)
    }

    @Test
    fun aVoteOnAnUnknownPollCountsNothing() = runBlocking {
        val ann = Polls(meeting(MeetingInfo("room-1", "Ann", hostControls = true)))
        // The two positional flags are anonymous and hideVotes, both false.
        ann.polls.createPoll("Tea?", listOf("Yes", "No"), false, false)
        val poll = ann.added.next()
        // The creation's update is taken off the queue, so the next update must come from a vote.
        ann.changed.next()

        // The copy keeps the options but carries an id the room does not hold. If this vote
        // counted, the next update would show option 0 at 1, not [0, 1].
        ann.polls.vote(poll.copy(id = "poll-404"), poll.options[0])
        ann.polls.vote(poll, poll.options[1])
        // The only update the room sees holds the second vote alone.
        assertEquals(listOf(0, 1), ann.changed.next().single().options.map { it.count })
    }

    /**
     * Queues the ids of added and removed plugins. It keeps the client's Plugin so the test can
     * reach the bridge that activation sets on it.
     */
    private class Plugins(meeting: Meeting, val plugin: Plugin) : PluginListener {
        val added = LinkedBlockingQueue<String>()
        val removed = LinkedBlockingQueue<String>()

        init {
            meeting.plugins.addListener(this)
        }

        override fun onPluginAdded(plugin: Plugin) {
            added.add(plugin.id)
        }

        override fun onPluginRemoved(plugin: Plugin) {
            removed.add(plugin.id)
        }
    }

    /**
     * Each client gets its own Plugin under the same id "whiteboard". Its send callback drops
     * every JSON message sent to the plugin's content into toContent.
     */
    private fun withPlugin(name: String, host: Boolean, toContent: LinkedBlockingQueue<JsonObject>): Plugins {
        val plugin = Plugin("whiteboard", "Whiteboard", "", send = { toContent.add(it) })
        return Plugins(meeting(MeetingInfo("room-1", name, hostControls = host, plugins = listOf(plugin))), plugin)
    }

    @Test
    fun pluginActivatedAnsweredAndDeactivatedForTheRoom() = runBlocking {
        val annContent = LinkedBlockingQueue<JsonObject>()
        val ann = withPlugin("Ann", host = true, annContent)
        val ben = withPlugin("Ben", host = false, LinkedBlockingQueue())

        // Ann's meeting is meetings[0] because withPlugin created it first.
        val annMeeting = meetings[0]
        assertEquals(RoomResult.Success(Unit), annMeeting.plugins.activatePlugin("whiteboard", false))
        assertEquals("whiteboard", ann.added.next())
        // Activation by one client reaches every client, so Ben's listener fires too.
        assertEquals("whiteboard", ben.added.next())

        // The plugin's content asks for the room's state and is answered with it.
        ann.plugin.bridge!!.onPluginMessage("whiteboard", PluginMessage(buildJsonObject { put("type", "getRoomState") }))
        val answer = annContent.next()
        assertEquals("websocket/get-room-state", answer["type"]!!.jsonPrimitive.content)
        val state = answer["payload"]!!.jsonObject
        // The initiator user id is the name Ann's MeetingInfo was given, and the peer id is her
        // self id.
        assertEquals("Ann", state["pluginInitiatorUserId"]!!.jsonPrimitive.content)
        assertEquals(annMeeting.self.id, state["pluginInitiatorPeerId"]!!.jsonPrimitive.content)

        assertEquals(RoomResult.Success(Unit), annMeeting.plugins.deactivatePlugin("whiteboard"))
        assertEquals("whiteboard", ben.removed.next())
        // Ben's meeting is meetings[1]. After deactivation his active list must be empty.
        assertEquals(emptyList<Plugin>(), meetings[1].plugins.getActivePluginList())
    }

    @Test
    fun hostAdmitsOneWaitlistedPeerAndRejectsAnother() = runBlocking {
        // Dee joins before any host, and her preset turns the room's waiting room on: she is in, once.
        val dee = meeting(MeetingInfo("room-1", "Dee", waitingRoomEnabled = true))
        val host = meeting(MeetingInfo("room-1", "Ann", hostControls = true, waitingRoomEnabled = true))
        val outcomes = mutableMapOf<String, LinkedBlockingQueue<String>>()
        // Each waiter is built without joining and gets a listener first, so the ACCEPTED or
        // REJECTED event and the removal all land in that name's queue.
        fun waiter(name: String) = meeting(MeetingInfo("room-1", name, waitingRoomEnabled = true), join = false).also { meeting ->
            val outcome = LinkedBlockingQueue<String>().also { outcomes[name] = it }
            meeting.addMeetingListener(object : DyteMeetingListener {
                override fun notifyMeetingEvent(event: MeetingEvent) {
                    outcome.add(event.name)
                }

                override fun onRemovedFromMeeting() {
                    outcome.add("removed")
                }
            })
        }
        // The server answers a join as waitlisted until a host admits the peer; the host lists the
        // waiting peers by name, not as present.
        val ben = waiter("Ben").also { it.join() }
        val cid = waiter("Cid").also { it.join() }
        assertEquals(listOf(WaitListStatus.WAITING, WaitListStatus.WAITING), listOf(ben.self.waitListStatus, cid.self.waitListStatus))
        // Polls until the host lists exactly two waiting peers. The list order follows the join
        // order, Ben then Cid.
        val (first, second) = waitFor { host.participants.getWaitlist().toList().takeIf { it.size == 2 } }!!
        assertEquals(listOf(ben.self.id to "Ben", cid.self.id to "Cid"), listOf(first.id to first.name, second.id to second.name))
        // Waiting peers stay out of the present list. Only the host and Dee are there.
        assertEquals(setOf(host.self.id, dee.self.id), host.participants.getPresentParticipants().map { it.id }.toSet())

        // The admitted peer joins the room; the rejected one is removed from the meeting.
        first.waitlistController.acceptRequest(first)
        assertEquals("ACCEPTED", outcomes.getValue("Ben").next())
        assertEquals(ben.self.id, waitFor { host.participants.getPresentParticipants().firstOrNull { it.id == ben.self.id }?.id })
        // The safe cast yields null until Ben reaches Joined, so waitFor keeps polling until then.
        assertTrue(waitFor { ben.joinState as? RoomJoinState.Joined } != null)
        second.waitlistController.rejectRequest(second)
        // Cid must receive the REJECTED event first and the removal after it.
        assertEquals(listOf("REJECTED", "removed"), listOf(outcomes.getValue("Cid").next(), outcomes.getValue("Cid").next()))
        // takeIf turns false into null so waitFor keeps polling. If Cid never leaves the room, the
        // final null fails assertEquals(true, ...).
        assertEquals(true, waitFor { (server.room("room-1").peers[cid.self.id] == null).takeIf { it } })
        // This is read at once: by now both entries must have left the host's waitlist.
        assertTrue(host.participants.getWaitlist().isEmpty())
    }

    /**
     * Ann, a host, mutes all audio, pins Cid and kicks Ben. Ben sees the pin, Ann sees Ben leave,
     * Ben is removed, and the server never lists him again.
     */
    private fun hostMutesAllKicksAPeerAndPinsAPeer(type: MeetingType) = runBlocking {
        val ann = meeting(MeetingInfo("room-1", "Ann", meetingType = type, hostControls = true))
        val left = LinkedBlockingQueue<String>()
        ann.addParticipantListener(object : DyteParticipantListener {
            override fun onPeerLeft(participant: Participant) {
                left.add(participant.id)
            }
        })
        val ben = meeting(MeetingInfo("room-1", "Ben", meetingType = type))
        val cid = meeting(MeetingInfo("room-1", "Cid", meetingType = type))
        val removed = LinkedBlockingQueue<String>()
        ben.addMeetingListener(object : DyteMeetingListener {
            override fun onRemovedFromMeeting() {
                removed.add("Ben")
            }
        })
        // All three host actions go through Ann's own host controller.
        val hostControls = ann.self.hostController

        assertEquals(RoomResult.Success(Unit), hostControls.muteAllAudio(true))
        assertEquals(RoomResult.Success(Unit), hostControls.pinPeer(cid.self.id))
        // The pin reaches Ben only through the server, so his view is polled.
        assertEquals(cid.self.id, waitFor { ben.participants.getPinnedParticipant()?.id })
        assertEquals(RoomResult.Success(Unit), hostControls.kickPeer(ben.self.id))
        assertEquals(ben.self.id, left.next())
        assertEquals("Ben", removed.next())
        // The kicked peer's connections close and stay closed.
        assertEquals(true, waitFor { (server.room("room-1").peers[ben.self.id] == null).takeIf { it } })
        // After Ben is gone, the room is checked 25 times, 40 ms apart (about one second), to show
        // no reconnect puts him back.
        repeat(25) {
            Thread.sleep(40)
            assertEquals(null, server.room("room-1").peers[ben.self.id])
        }
    }

    @Test
    fun hostMutesAllKicksAPeerAndPinsAPeerOverTheSocketService() = hostMutesAllKicksAPeerAndPinsAPeer(MeetingType.HIVE)

    @Test
    fun hostMutesAllKicksAPeerAndPinsAPeerOverTheRoomNode() = hostMutesAllKicksAPeerAndPinsAPeer(MeetingType.WEBINAR)

    /**
     * Ben is not in the room's hosts, so the server must refuse all three actions, and Ann must
     * stay unpinned.
     */
    private fun hostActionsOfAPeerThatIsNoHostAreRefusedByTheServer(type: MeetingType) = runBlocking {
        val ann = meeting(MeetingInfo("room-1", "Ann", meetingType = type, hostControls = true))
        val controls = meeting(MeetingInfo("room-1", "Ben", meetingType = type)).self.hostController
        // All three results are collected before the assertion, so one refusal cannot hide the
        // outcome of the others.
        val refused = listOf(controls.muteAllAudio(true), controls.pinPeer(ann.self.id), controls.kickPeer(ann.self.id))
        assertEquals(listOf(true, true, true), refused.map { it is RoomResult.Failure })
        assertEquals(null, ann.participants.getPinnedParticipant())
    }

    @Test
    fun hostActionsOfAPeerThatIsNoHostAreRefusedOverTheSocketService() = hostActionsOfAPeerThatIsNoHostAreRefusedByTheServer(MeetingType.HIVE)

    @Test
    fun hostActionsOfAPeerThatIsNoHostAreRefusedOverTheRoomNode() = hostActionsOfAPeerThatIsNoHostAreRefusedByTheServer(MeetingType.WEBINAR)

    /**
     * Calls read up to 100 times, 100 ms apart, and returns the first non-null value, so the wait
     * is about 10 seconds. A final read after the loop gives the caller null or a late value.
     */
    private fun <T> waitFor(read: () -> T?): T? {
        repeat(100) {
            read()?.let { return it }
            Thread.sleep(100)
        }
        return read()
    }
}
