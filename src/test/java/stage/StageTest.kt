/*
 * Drives the stage flow end to end through Meeting objects that MeetingFactory builds on
 * Robolectric activities, with a MeetingServer serving room-1: requesting access, a host granting
 * or denying it, and joining and leaving the stage, for both LIVESTREAM and WEBINAR meetings.
 * join() sets up one participant and a Heard listener that turns stage callbacks into queues, so
 * each check reads the next event in arrival order. Each join waits until every earlier meeting
 * lists the newcomer, so the order in which a test calls join is the order the room sees.
 */
package stage

import android.app.Activity
import app.hive2.StageStatus
import app.participant.MeetingInfo
import app.participant.Participant
import core.Meeting
import core.MeetingFactory
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import settings.MeetingType
import standin.MeetingServer
import standin.features
import java.util.concurrent.LinkedBlockingQueue
import testing.next
import testing.eventually

/**
 * The stage through the meeting object, between a host and a peer on the stand-in: over the
 * socket service (live streams) and over the room node (webinars).
 */
@RunWith(RobolectricTestRunner::class)
class StageTest {
    private val server = MeetingServer().start()
    private val meetings = mutableListOf<Meeting>()

    @After
    fun tearDown() {
        // Each leave is wrapped in runCatching so one failure does not stop the remaining leaves
        // or the server shutdown.
        runBlocking { meetings.forEach { runCatching { it.leave() } } }
        server.stop()
    }

    /** Waits until the status is heard; the room node's join first repeats the status it had. */
    private fun LinkedBlockingQueue<StageStatus>.until(status: StageStatus) {
        // Discards every status before the wanted one; if it never comes, next() fails with
        // "nothing arrived" after ten seconds.
        while (next() != status) continue
    }

    /** What a client's stage tells its listeners. */
    private class Heard : StageListener {
        val self = LinkedBlockingQueue<StageStatus>()
        val requests = LinkedBlockingQueue<List<String>>()
        val onStage = LinkedBlockingQueue<String>()
        val offStage = LinkedBlockingQueue<String>()

        override fun onStageStatusChanged(status: StageStatus) {
            self.add(status)
        }

        override fun onStageRequestsChanged(requests: List<Participant>) {
            this.requests.add(requests.map { it.id })
        }

        override fun onPeerStageOn(participant: Participant) {
            onStage.add(participant.id)
        }

        override fun onPeerUpdated(participant: Participant) {
            // An update that reports ON_STAGE counts as going on stage, so the id can be queued by
            // this callback, by onPeerStageOn, or by both.
            if (participant.stageStatus == StageStatus.ON_STAGE) onStage.add(participant.id)
        }

        override fun onPeerStageOff(participant: Participant) {
            offStage.add(participant.id)
        }

        /**
         * Stopping presenting is recorded in the same queue as leaving the stage.
         */
        override fun onPeerStoppedPresenting(participant: Participant) {
            offStage.add(participant.id)
        }
    }

    private fun join(name: String, type: MeetingType, host: Boolean = false): Pair<Meeting, Heard> = runBlocking {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val meeting = MeetingFactory.create(activity).also { meetings += it }
        // The host flag turns on hostControls in MeetingInfo, and the next line also adds the self
        // id to the room's hosts on the server, both before join.
        meeting.init(MeetingInfo("room-1", name, meetingType = type, hostControls = host))
        if (host) server.room("room-1").features.hosts += meeting.self.id
        meeting.join()
        // The clients already in list the new one before it acts.
        meetings.filter { it !== meeting }.forEach { other -> eventually { other.participants.getPresentParticipants().any { it.id == meeting.self.id } } }
        // The listener is attached only after join returns and the others see the newcomer, so the
        // queues start from that point.
        val heard = Heard()
        meeting.stage.addListener(heard)
        meeting to heard
    }

    /**
     * Shared by the two request-grant-join-leave tests; only the meeting type differs, and it
     * decides whether the socket service or the room node carries the stage.
     */
    private fun requestGrantJoinAndLeave(type: MeetingType) = runBlocking {
        val (host, hostHeard) = join("Ann", type, host = true)
        val (peer, peerHeard) = join("Ben", type)

        peer.stage.requestAccess()
        assertEquals(StageStatus.REQUESTED_TO_JOIN_STAGE, peerHeard.self.next())
        // The host is told the whole list of pending requests, here only the peer's id.
        assertEquals(listOf(peer.self.id), hostHeard.requests.next())

        host.stage.grantAccess(peer.self.id)
        assertEquals(StageStatus.ACCEPTED_TO_JOIN_STAGE, peerHeard.self.next())
        peer.stage.join()
        // until is used rather than next because other statuses may come before ON_STAGE.
        peerHeard.self.until(StageStatus.ON_STAGE)
        assertEquals(peer.self.id, hostHeard.onStage.next())

        peer.stage.leave()
        peerHeard.self.until(StageStatus.OFF_STAGE)
        assertEquals(peer.self.id, hostHeard.offStage.next())
    }

    @Test
    fun peerRequestsTheStageHostGrantsItPeerJoinsAndLeavesOverTheSocketService() = requestGrantJoinAndLeave(MeetingType.LIVESTREAM)

    @Test
    fun peerRequestsTheStageHostGrantsItPeerJoinsAndLeavesOverTheRoomNode() = requestGrantJoinAndLeave(MeetingType.WEBINAR)

    @Test
    fun aHostWhoJoinsLaterSeesTheRequestsMadeBeforeOverTheRoomNode() = runBlocking {
        // Both peers join while no host is present, so the request below is made before any host
        // exists.
        val (peer, peerHeard) = join("Ben", MeetingType.WEBINAR)
        join("Cid", MeetingType.WEBINAR)
        peer.stage.requestAccess()
        assertEquals(StageStatus.REQUESTED_TO_JOIN_STAGE, peerHeard.self.next())

        val (host, _) = join("Ann", MeetingType.WEBINAR, host = true)
        // Read from stageRequests directly because the host's listener is attached only after its
        // join has returned.
        assertEquals(listOf(peer.self.id), host.stage.stageRequests.map { it.id })
    }

    @Test
    fun twoPeersGoOnTheLivestreamStageTogether() = runBlocking {
        val (host, hostHeard) = join("Ann", MeetingType.LIVESTREAM, host = true)
        val peers = listOf(join("Ben", MeetingType.LIVESTREAM), join("Cid", MeetingType.LIVESTREAM))

        // The host invites both at once: each client hears two stage changes together.
        peers.forEach { (peer, _) -> host.stage.grantAccess(peer.self.id) }
        // Each peer waits for ACCEPTED_TO_JOIN_STAGE only, skipping whatever statuses come before
        // it.
        peers.forEach { (_, heard) -> heard.self.until(StageStatus.ACCEPTED_TO_JOIN_STAGE) }
        peers.forEach { (peer, _) -> peer.stage.join() }
        val onStage = mutableSetOf<String>()
        // Collects ids into a set until two distinct peers are seen, so arrival order and repeated
        // reports of one peer do not matter.
        while (onStage.size < 2) onStage += hostHeard.onStage.next()
        assertEquals(peers.map { it.first.self.id }.toSet(), onStage)
    }

    @Test
    fun hostDeniesARequest() = runBlocking {
        val (host, hostHeard) = join("Ann", MeetingType.LIVESTREAM, host = true)
        val (peer, peerHeard) = join("Ben", MeetingType.LIVESTREAM)
        peer.stage.requestAccess()
        assertEquals(StageStatus.REQUESTED_TO_JOIN_STAGE, peerHeard.self.next())
        assertEquals(listOf(peer.self.id), hostHeard.requests.next())

        host.stage.denyAccess(peer.self.id)
        // After a denial the peer is back at OFF_STAGE and the host's request list is empty.
        assertEquals(StageStatus.OFF_STAGE, peerHeard.self.next())
        assertEquals(emptyList<String>(), hostHeard.requests.next())
        // A denied peer cannot join.
        peer.stage.join()
        // Read from self directly rather than from a queue, so the check does not wait for an
        // event.
        assertEquals(StageStatus.OFF_STAGE, peer.self.stageStatus)
    }
}
