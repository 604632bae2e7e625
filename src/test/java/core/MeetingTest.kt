/*
 * Exercises the meeting object built by MeetingFactory against a MeetingServer started for each
 * test: presence, grid pages, pinning, active speaker, self and remote media state, devices and
 * permissions through Robolectric shadows, live streaming, socket drops and a refused join.
 * meeting() creates and inits a client without joining, so a test can set media, hosts or shadows
 * before join. joined() also joins. seen() waits until one client lists another and returns that
 * entry. Every meeting is recorded so tearDown can leave it before the server stops. Events are
 * read through listener queues and next(). Other state is polled with eventually.
 */
package core

import android.Manifest
import android.app.Activity
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import app.hive2.LiveStreamStatus
import app.hive2.RoomJoinState
import app.participant.DeviceKind
import app.participant.MeetingInfo
import app.participant.Participant
import app.participant.VideoDevice
import common.RoomResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import listeners.DyteMeetingListener
import listeners.DyteParticipantListener
import listeners.SocketControllerListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowCameraCharacteristics
import standin.MeetingServer
import standin.features
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import testing.next
import testing.eventually
import webrtc.TrackState
import webrtc.state

/** The meeting object as the program creates it (MeetingFactory), against the stand-in meeting server. */
@RunWith(RobolectricTestRunner::class)
class MeetingTest {
    /**
     * A fresh server for each test instance, so rooms never carry over between tests.
     */
    private val server = MeetingServer().start()
    private val meetings = mutableListOf<Meeting>()

    @After
    fun tearDown() {
        // runCatching keeps one failing leave from skipping the others or the server stop.
        runBlocking { meetings.forEach { runCatching { it.leave() } } }
        server.stop()
    }

    /**
     * By default each client asks for room-1 under its own name. A test passes its own MeetingInfo
     * for hosts, page size or media presets.
     */
    private fun meeting(name: String, info: MeetingInfo = MeetingInfo("room-1", name)): Meeting {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        return MeetingFactory.create(activity).also {
            it.init(info)
            meetings += it
        }
    }

    private fun joined(name: String, info: MeetingInfo = MeetingInfo("room-1", name)) = meeting(name, info).also { runBlocking { it.join() } }

    /** The participant [other] is in [meeting]'s list, once it is there. */
    private fun seen(meeting: Meeting, other: Meeting): Participant {
        // The list is read again after the wait, so the returned Participant is the entry that
        // meeting holds.
        eventually { meeting.participants.getPresentParticipants().any { it.id == other.self.id } }
        return meeting.participants.getPresentParticipants().first { it.id == other.self.id }
    }

    @Test
    fun twoClientsSeeEachOtherJoinAndLeave() {
        val ann = joined("Ann")
        val joined = LinkedBlockingQueue<Participant>()
        val left = LinkedBlockingQueue<Participant>()
        // This listener is added after Ann has joined, so it sees only peers who arrive later.
        ann.addParticipantListener(object : DyteParticipantListener {
            override fun onJoined(participant: Participant) {
                joined.add(participant)
            }

            override fun onPeerLeft(participant: Participant) {
                left.add(participant)
            }
        })

        val ben = joined("Ben")
        val seen = joined.next()
        assertEquals(ben.self.id to "Ben", seen.id to seen.name)
        // Ben's own list, without himself, must hold Ann alone.
        assertEquals(listOf(ann.self.id), ben.participants.getPresentParticipants().map { it.id } - ben.self.id)

        runBlocking { ben.leave() }
        // Ben has left already, so he is dropped from meetings and tearDown does not leave him a
        // second time.
        meetings.remove(ben)
        assertEquals(ben.self.id, left.next().id)
        // Ben was told as joined once, though both sockets announced him.
        assertEquals(emptyList<Participant>(), joined.toList())
    }

    @Test
    fun gridPagesHoldTheOtherPeersPageByPage() {
        // pageSize 2 means each grid page holds two tiles.
        val info = { name: String -> MeetingInfo("room-1", name, pageSize = 2) }
        val ann = joined("Ann", info("Ann").copy(hostControls = true))
        val others = listOf("Ben", "Cy", "Dee").map { name ->
            // Dee speaks, so the server ranks her first for page 0
            meeting(name, info(name)).also { if (name == "Dee") runBlocking { it.selfController.enableAudio() } }
                .also { runBlocking { it.join() }; seen(ann, it) }
        }
        val page = { ann.participantController.pageInfo }
        val names = { ann.participantController.activeParticipants.toList().map { it.name } }
        // Page 0 shows the ranked speaker and self: Dee, then Ann.
        eventually { names() == listOf("Dee", "Ann") }

        ann.participants.setPage(1)
        eventually { page().currentPageNumber == 1 }
        // Page 1 holds the first two other peers in join order.
        assertEquals(listOf("Ben", "Cy"), ann.participants.getParticipants().map { it.name })
        ann.participants.setPage(2)
        eventually { page().currentPageNumber == 2 }
        // Page 2 holds the remaining other peer, Dee.
        assertEquals(listOf(others[2].self.id), ann.participants.getParticipants().map { it.id })
        // Three other peers at two per page fill pages 1 and 2, and page 0 makes three pages in
        // all. Four participants minus three gives 1.
        assertEquals(listOf(3, 1), listOf(page().pageCount, ann.participants.getParticipantCount() - 3))
        assertTrue(page().isPreviousPagePossible)
        // Page 2 is the last page, so there is a previous page but no next one.
        assertFalse(page().isNextPagePossible)

        // A pinned peer stays on every page.
        assertEquals(RoomResult.Success(Unit), runBlocking { ann.self.hostController.pinPeer(others[1].self.id) })
        eventually { ann.participants.getPinnedParticipant() != null }
        ann.participants.setPage(1)
        // The pinned Cy leads page 1 ahead of Ben and also leads page 2 ahead of Dee.
        eventually { names() == listOf("Cy", "Ben") }
        ann.participants.setPage(2)
        eventually { names() == listOf("Cy", "Dee") }
    }

    @Test
    fun selfHoldsOneTileWhenPageZeroComesBack() {
        val info = { name: String -> MeetingInfo("room-1", name, pageSize = 2) }
        val ann = joined("Ann", info("Ann"))
        seen(ann, joined("Ben", info("Ben")))
        val names = { ann.participantController.activeParticipants.toList().map { it.name } }
        eventually { names() == listOf("Ben", "Ann") }
        // Page 0 asked again while shown, then page 1, then page 0
        ann.participants.setPage(0)
        ann.participants.setPage(1)
        eventually { ann.participantController.pageInfo.currentPageNumber == 1 }
        ann.participants.setPage(0)
        eventually { ann.participantController.pageInfo.currentPageNumber == 0 }
        // After the round trip, Ann appears once: [Ben, Ann].
        assertEquals(listOf("Ben", "Ann"), names())
    }

    @Test
    fun hostPinsAndUnpinsAPeerForEveryone() {
        val ann = meeting("Ann", MeetingInfo("room-1", "Ann", hostControls = true))
        // Ann is added to the room's hosts before she joins, so her pin is accepted.
        server.room("room-1").features.hosts += ann.self.id
        runBlocking { ann.join() }
        val ben = joined("Ben")
        // Ben must see Ann before his pin listener is added, so only pin events are queued.
        seen(ben, ann)
        val pins = LinkedBlockingQueue<String>()
        ben.addParticipantListener(object : DyteParticipantListener {
            override fun onPinned(participant: Participant) {
                pins.add("pinned ${participant.name}")
            }

            override fun onUnpinned(participant: Participant) {
                pins.add("unpinned ${participant.name}")
            }
        })

        // Ann pins herself, and Ben receives onPinned with her entry.
        assertEquals(RoomResult.Success(Unit), runBlocking { ann.self.hostController.pinPeer(ann.self.id) })
        assertEquals("pinned Ann", pins.next())
        assertEquals(ann.self.id, ben.participants.getPinnedParticipant()?.id)
        assertEquals(RoomResult.Success(Unit), runBlocking { ann.self.hostController.unpinPeer() })
        assertEquals("unpinned Ann", pins.next())
        assertEquals(null, ben.participants.getPinnedParticipant())
    }

    @Test
    fun activeSpeakerFollowsTheOpenMicrophone() {
        // Ben's listener is in place before Ann exists, so the first speaker event comes from
        // Ann's join.
        val ben = joined("Ben")
        val speakers = LinkedBlockingQueue<String>()
        ben.addParticipantListener(object : DyteParticipantListener {
            override fun onActiveSpeakerChanged(participant: Participant) {
                speakers.add(participant.name)
            }

            override fun onNoActiveSpeaker() {
                speakers.add("nobody")
            }
        })
        val ann = meeting("Ann")
        // The microphone is opened before join, so Ann joins already speaking.
        runBlocking { ann.selfController.enableAudio() }
        runBlocking { ann.join() }

        assertEquals("Ann", speakers.next())
        runBlocking { ann.selfController.disableAudio() }
        // Closing the only open microphone leaves the room with no active speaker.
        assertEquals("nobody", speakers.next())
    }

    @Test
    fun anotherPeerSeesSelfMuteAndUnmute() {
        val ben = joined("Ben")
        val ann = meeting("Ann")
        runBlocking { ann.selfController.enableAudio() }
        runBlocking { ann.join() }
        // The same entry is polled afterwards, so the test expects its state to change in place
        // without the list being read again.
        val annAsBenSeesHer = seen(ben, ann)

        runBlocking { ann.selfController.disableAudio() }
        // Muting must show both on Ann's self and on Ben's view of her.
        eventually { !ann.self.isAudioEnabled() && !annAsBenSeesHer.isAudioEnabled() }
        runBlocking { ann.selfController.enableAudio() }
        eventually { annAsBenSeesHer.isAudioEnabled() }
    }

    @Test
    fun othersSeeAPeersMicrophoneAndCameraAsItsProducersAre() {
        val ben = joined("Ben")
        val ann = meeting("Ann")
        runBlocking { ann.selfController.enableAudio() }
        runBlocking { ann.selfController.enableVideo() }
        runBlocking { ann.join() }
        val cy = joined("Cy")
        // Ben hears of Ann's producers as they are made, Cy from the join's list.
        val annAsOthersSeeHer = listOf(seen(ben, ann), seen(cy, ann))
        // Both observers must show Ann's audio and video as enabled.
        eventually { annAsOthersSeeHer.all { it.isAudioEnabled() && it.isVideoEnabled() } }

        runBlocking { ann.selfController.disableVideo() }
        eventually { annAsOthersSeeHer.none { it.isVideoEnabled() } }
    }

    @Test
    fun selfMediaFollowsThePresetAndAMissingPermissionIsAskedFor() {
        // The microphone is granted and the camera denied before the client is created.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA)
        // This preset disallows video.
        val ann = meeting("Ann", MeetingInfo("room-1", "Ann", videoAllowed = false))
        val heard = LinkedBlockingQueue<String>()
        ann.addMeetingListener(object : DyteMeetingListener {
            override fun onRequestAudio() {
                heard.add("asks for the microphone")
            }

            override fun onRequestVideo() {
                heard.add("asks for the camera")
            }

            override fun setAudioEnabled(enabled: Boolean) {
                heard.add("audio $enabled")
            }
        })
        runBlocking { ann.join() }
        // The first event at join is the request for the missing camera permission.
        assertEquals("asks for the camera", heard.next())
        assertTrue(ann.self.hasMicrophonePermission())
        assertFalse(ann.self.hasCameraPermission())

        runBlocking { ann.selfController.enableAudio() }
        // Opening the microphone reports setAudioEnabled(true) to the listener.
        assertEquals("audio true", heard.next())
        assertTrue(ann.self.isAudioOn)
        runBlocking { ann.selfController.enableVideo() }
        // With the camera denied and video disallowed, enableVideo leaves video off.
        assertFalse(ann.self.isVideoEnabled())
        runBlocking { ann.selfController.disableAudio() }
        assertEquals("audio false", heard.next())
        // Closing the microphone clears both isAudioEnabled and isAudioOn.
        assertFalse(ann.self.isAudioEnabled() || ann.self.isAudioOn)
    }

    @Test
    fun devicesAreListedAndSelected() {
        val context = RuntimeEnvironment.getApplication()
        // Builds shadow camera characteristics that carry only a LENS_FACING value.
        fun camera(facing: Int) = ShadowCameraCharacteristics.newCameraCharacteristics().also {
            shadowOf(it).set(CameraCharacteristics.LENS_FACING, facing)
        }
        shadowOf(context.getSystemService(CameraManager::class.java)).apply {
            // Camera "0" faces front and "1" faces back. The client must list them as FRONT, then
            // REAR, with FRONT selected first.
            addCamera("0", camera(CameraCharacteristics.LENS_FACING_FRONT))
            addCamera("1", camera(CameraCharacteristics.LENS_FACING_BACK))
        }
        // The speaker first, then a wired headset, which the client must name "speaker" and "wired
        // headset" in that order.
        shadowOf(context.getSystemService(AudioManager::class.java)).setOutputDevices(listOf(
            AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build(),
            AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build(),
        ))
        val ann = meeting("Ann")
        val changed = LinkedBlockingQueue<VideoDevice>()
        ann.addMeetingListener(object : DyteMeetingListener {
            override fun onVideoDeviceChanged(videoDevice: VideoDevice) {
                changed.add(videoDevice)
            }
        })

        assertEquals(listOf(DeviceKind.FRONT, DeviceKind.REAR), ann.self.videoDevices.map { it.type })
        assertEquals(DeviceKind.FRONT, ann.self.selectedVideoDevice?.type)
        // Index 1 is the rear camera, and choosing it fires onVideoDeviceChanged.
        ann.self.setVideoDevice(ann.self.videoDevices[1])
        assertEquals(DeviceKind.REAR, changed.next().type)
        assertEquals(DeviceKind.REAR, ann.self.selectedVideoDevice?.type)

        assertEquals(listOf("speaker", "wired headset"), ann.self.audioDevices.map { it.deviceInfo.name })
        ann.self.setAudioDevice(ann.self.audioDevices[1])
        assertEquals("wired headset", ann.self.selectedAudioDevice?.deviceInfo?.name)
    }

    @Test
    fun liveStreamStartsAndStopsForTheWholeRoom() {
        val ann = joined("Ann")
        val ben = joined("Ben")
        // Before any session, the stream status is NONE on every client.
        assertEquals(LiveStreamStatus.NONE, ben.liveStream.config.status)

        runBlocking { ann.liveStream.startSession() }
        // Ann starts the stream, and the STARTED status reaches Ben through the room.
        eventually { ben.liveStream.config.status == LiveStreamStatus.STARTED }
        // The stream url ends with the room id, room-1.
        assertEquals("rtmp://127.0.0.1/live/room-1", ben.liveStream.config.url)
        runBlocking { ann.liveStream.endSession() }
        eventually { ben.liveStream.config.status == LiveStreamStatus.STOPPED }
        // Ann's own status is also STOPPED after she ends the session.
        assertEquals(LiveStreamStatus.STOPPED, ann.liveStream.config.status)
    }

    @Test
    fun socketSupervisorReportsADropAndTheReconnect() {
        val ann = joined("Ann")
        val ben = joined("Ben")
        val states = LinkedBlockingQueue<String>()
        ann.addSocketListener(object : SocketControllerListener {
            override fun onSocketDisconnected() {
                states.add("disconnected")
            }

            override fun onSocketReconnected() {
                states.add("reconnected")
            }
        })

        // The server cuts Ann's connections. Her socket listener must report the drop, then the
        // reconnect, in that order.
        server.drop(ann.self.id)
        assertEquals("disconnected", states.next())
        assertEquals("reconnected", states.next())
        // Ben sees Ann back under her own id, and nobody else.
        eventually { ben.participants.getPresentParticipants().any { it.id == ann.self.id } }
        // Only Ann's id may appear besides Ben's own, so no extra peer appears under another id.
        assertEquals(listOf(ann.self.id), ben.participants.getPresentParticipants().map { it.id }.filter { it != ben.self.id })
    }

    @Test
    fun mediaComesBackAfterADrop() {
        val ann = meeting("Ann")
        runBlocking { ann.selfController.enableAudio() }
        runBlocking { ann.selfController.enableVideo() }
        runBlocking { ann.join() }
        val ben = joined("Ben")
        runBlocking { ben.selfController.enableAudio() }
        // The set of consumer ids a client holds, keyed as in the peer manager.
        val consumers = { meeting: Meeting -> meeting.peerManager.getConsumers().keys.toSet() }
        // Ben consumes Ann's microphone and camera (2), and Ann consumes Ben's microphone (1).
        eventually { consumers(ben).size == 2 && consumers(ann).size == 1 }
        // The consumer ids from before the drop, kept to prove that those after it are new.
        val before = consumers(ben) + consumers(ann)

        server.drop(ann.self.id)
        // Ben consumes Ann's microphone and camera again, and Ann his microphone.
        eventually { consumers(ben).size == 2 && consumers(ann).size == 1 && (consumers(ben) + consumers(ann)).none { it in before } }
        eventually { seen(ben, ann).let { it.isAudioEnabled() && it.isVideoEnabled() } }
        // Ann sends live tracks: the old ones stopped with their producers.
        assertEquals(listOf(TrackState.Live, TrackState.Live), ann.peerManager.getSelfTracks().toList().map { it!!.state })
    }

    @Test
    fun aSecondDropKeepsSelfsIdAndTheHostsRights() {
        val ann = meeting("Ann", MeetingInfo("room-1", "Ann", hostControls = true))
        server.room("room-1").features.hosts += ann.self.id
        runBlocking { ann.join() }
        val ben = joined("Ben")
        val reconnected = LinkedBlockingQueue<String>()
        ann.addSocketListener(object : SocketControllerListener {
            override fun onSocketReconnected() {
                reconnected.add("reconnected")
            }
        })

        // Each round waits for the reconnect and for the server to mark Ann joined again before
        // the next drop.
        repeat(2) {
            server.drop(ann.self.id)
            assertEquals("reconnected", reconnected.next())
            eventually { server.room("room-1").peers[ann.self.id]?.joined == true }
        }
        // Ann pins as a host, and Ben lists nobody under another id.
        assertEquals(RoomResult.Success(Unit), runBlocking { ann.self.hostController.pinPeer(ann.self.id) })
        assertEquals(emptyList<String>(), ben.participants.getPresentParticipants().map { it.id } - ben.self.id - ann.self.id)
    }

    @Test
    fun joinRefusedByTheServerFails() {
        val ann = meeting("Ann", MeetingInfo("room-1", "Ann", hostControls = true))
        // Ann is registered as a host before joining, so her kick is accepted.
        server.room("room-1").features.hosts += ann.self.id
        runBlocking { ann.join() }
        val ben = joined("Ben")
        seen(ann, ben)
        val removed = LinkedBlockingQueue<String>()
        ben.addMeetingListener(object : DyteMeetingListener {
            override fun onRemovedFromMeeting() {
                removed.add("removed")
            }
        })
        assertEquals(RoomResult.Success(Unit), runBlocking { ann.self.hostController.kickPeer(ben.self.id) })
        assertEquals("removed", removed.next())
        // The server drops Ben's peer entry after the kick.
        eventually { server.room("room-1").peers[ben.self.id] == null }

        // A kicked user is refused when they open the meeting again.
        val again = meeting("Ben")
        // The server refuses this join: join throws and the join state becomes Failed.
        assertThrows(Exception::class.java) { runBlocking { again.join() } }
        assertTrue(again.joinState is RoomJoinState.Failed)
        // The refused peer's sockets are closed: the room holds Ann alone, and she lists nobody else.
        eventually { server.room("room-1").peers.keys == setOf(ann.self.id) }
        eventually { ann.participants.getPresentParticipants().map { it.id } == listOf(ann.self.id) }
    }

    @Test
    fun deniedPermissionsAreReported() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val ann = meeting("Ann")
        val outcome = LinkedBlockingQueue<String>()
        // initMedia runs on Dispatchers.Default so this thread can advance the main looper it
        // polls on. The granted and denied callbacks record the outcome.
        CoroutineScope(Dispatchers.Default).launch {
            ann.permissionHandler.initMedia(true, true, { outcome.add("granted") }, { outcome.add("denied") })
        }

        // The request polls the permissions each second for up to 30 seconds of the main looper.
        repeat(40) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
        // Both permissions stay denied, so the denied callback fires.
        assertEquals("denied", outcome.next())
    }
}
