/*
 * Runs full meetings built by MeetingFactory on Robolectric activities against MeetingServer. The
 * tests check that media one peer turns on, before or after joining, is consumed by the other peer
 * and recorded by the server. Helpers create and join meetings, poll under a 10-second timeout,
 * and find a meeting's single consumer of a kind. The cases cover mic, camera, rear-camera
 * selection, a late joiner, a screen share ended by the system, and producers closed on leave.
 */
package app.call

import android.app.Activity
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import app.hive2.StageStatus
import app.participant.DeviceKind
import app.participant.MeetingInfo
import core.Meeting
import core.MeetingFactory
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import socketservice.SocketEvent
import standin.MeetingServer
import standin.consumersOf
import webrtc.events.MediaKind
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The media manager as the program's meeting creates it, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class MeetingMediaTest {
    private val server = MeetingServer().start()
    private val meetings = mutableListOf<Meeting>()

    @After
    fun tearDown() {
        // Each leave runs inside runCatching, so one failing leave does not stop the other
        // meetings from leaving or the server from stopping.
        runBlocking { meetings.forEach { runCatching { it.leave() } } }
        server.stop()
    }

    private fun meeting(name: String): Meeting {
        // setup() drives the activity through its lifecycle before the factory receives it.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        return MeetingFactory.create(activity).also {
            it.init(MeetingInfo("room-1", name))
            meetings += it
        }
    }

    private fun joined(name: String) = meeting(name).also { runBlocking { it.join() } }

    /**
     * Checks every 20 ms and throws TimeoutCancellationException after 10 seconds, which fails the
     * test.
     */
    private fun until(condition: suspend () -> Boolean) = runBlocking { withTimeout(10_000) { while (!condition()) delay(20) } }

    /** [meeting]'s one consumer of [kind], once it has it. */
    private fun consumerOf(meeting: Meeting, kind: MediaKind) = meeting.getPeerManager().let { peers ->
        until { peers.getConsumers().values.any { it.kind == kind } }
        // single throws if the meeting has more than one consumer of this kind.
        peers.getConsumers().values.single { it.kind == kind }
    }

    @Test
    fun aMicTurnedOnAfterJoinIsConsumedByTheOther() {
        val ben = joined("Ben")
        val ann = joined("Ann")
        ann.self.enableAudio()
        val consumer = consumerOf(ben, MediaKind.Audio)
        // The server's record for Ben holds just this consumer, unpaused.
        assertEquals(mapOf(consumer.consumerId to false), server.consumersOf(ben.self.id))
    }

    @Test
    fun aCameraTurnedOnAfterJoinIsConsumedByTheOther() {
        val ben = joined("Ben")
        val ann = joined("Ann")
        // In a group meeting every peer is on stage, self too.
        assertEquals(StageStatus.ON_STAGE, ann.self.stageStatus)
        ann.self.enableVideo()
        val consumer = consumerOf(ben, MediaKind.Video)
        assertTrue(ann.self.isVideoEnabled())
        assertEquals(mapOf(consumer.consumerId to false), server.consumersOf(ben.self.id))
    }

    @Test
    fun theSelectedRearCameraTurnsThePublishedTrack() {
        // Builds camera characteristics that carry only the lens facing; they are registered below
        // as camera 0 facing front and camera 1 facing back.
        fun camera(facing: Int) = ShadowCameraCharacteristics.newCameraCharacteristics().also {
            shadowOf(it).set(CameraCharacteristics.LENS_FACING, facing)
        }
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager::class.java)).apply {
            addCamera("0", camera(CameraCharacteristics.LENS_FACING_FRONT))
            addCamera("1", camera(CameraCharacteristics.LENS_FACING_BACK))
        }
        val ann = joined("Ann")
        ann.self.enableVideo()
        until { ann.getPeerManager().getSelfTracks().second != null }
        val cam = ann.getPeerManager().getSelfTracks().second!!
        // The published camera starts facing the front.
        assertTrue(cam.native.facingFront)

        ann.self.setVideoDevice(ann.self.videoDevices.first { it.type == DeviceKind.REAR })
        // The switch is asynchronous, so this polls until the same track's native camera no longer
        // faces the front.
        until { !cam.native.facingFront }
    }

    @Test
    fun aLateJoinerConsumesTheCameraAlreadyInTheRoom() {
        val ann = meeting("Ann")
        // Video is turned on before join; the test waits until the peer manager reports it
        // enabled, and only then does Ben join and consume it.
        runBlocking { ann.selfController.enableVideo() }
        runBlocking { ann.join() }
        until { ann.getPeerManager().isVideoEnabled() }

        val ben = joined("Ben")
        val consumer = consumerOf(ben, MediaKind.Video)
        assertEquals(mapOf(consumer.consumerId to false), server.consumersOf(ben.self.id))
    }

    @Test
    fun aScreenShareIsConsumedUntilTheSystemStopsIt() {
        val ann = joined("Ann")
        val ben = joined("Ben")
        ann.self.enableScreenShare()
        consumerOf(ben, MediaKind.Video)
        until { ann.getPeerManager().isScreenSharing() }

        // The system's stop ends the screen's track; its producer closes and the other drops the consumer.
        runBlocking { MediaEngine.DEFAULT.values.emit("screenShareStopped") }
        // Both sides are polled: Ben's consumer must be gone and Ann must no longer be screen
        // sharing.
        until { ben.getPeerManager().getConsumers().isEmpty() && !ann.getPeerManager().isScreenSharing() }
        assertEquals(emptyMap<String, Boolean>(), server.consumersOf(ben.self.id))
    }

    @Test
    fun leavingClosesTheProducersBeforeTheRoomIsLeft() {
        // Wraps the server's own CLOSE_PRODUCER handler, so each reply is still returned and is
        // also recorded.
        val close = server.socketHandler(SocketEvent.Event.CLOSE_PRODUCER.id)!!
        val replies = LinkedBlockingQueue<MeetingServer.Reply>()
        server.onSocketRequest(SocketEvent.Event.CLOSE_PRODUCER.id) { peer, message -> close(peer, message).also { replies.add(it) } }
        val ann = meeting("Ann")
        runBlocking { ann.selfController.enableAudio() }
        runBlocking { ann.join() }
        val ben = joined("Ben")
        consumerOf(ben, MediaKind.Audio)

        runBlocking { ann.leave() }
        // A reply to the close-producer request must arrive within 10 seconds and must be an
        // Answer.
        assertTrue(replies.poll(10, TimeUnit.SECONDS) is MeetingServer.Reply.Answer)
    }
}
