package core

import android.app.Activity
import app.participant.MeetingInfo
import app.participant.Participant
import kotlinx.coroutines.runBlocking
import listeners.DyteParticipantListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import standin.MeetingServer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The meeting object as the program creates it, against the stand-in meeting server. */
@RunWith(RobolectricTestRunner::class)
class MeetingTest {
    private val server = MeetingServer().start()
    private val meetings = mutableListOf<Meeting>()

    @After
    fun tearDown() {
        runBlocking { meetings.forEach { runCatching { it.leave() } } }
        server.stop()
    }

    private fun <T> LinkedBlockingQueue<T>.next(): T = poll(10, TimeUnit.SECONDS) ?: error("nothing arrived")

    private fun meeting(name: String, info: MeetingInfo = MeetingInfo("room-1", name)): Meeting {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        return MeetingFactory.create(activity).also {
            it.init(info)
            meetings += it
        }
    }

    @Test
    fun twoClientsSeeEachOtherJoinAndLeave() = runBlocking {
        val ann = meeting("Ann")
        ann.join()
        val joined = LinkedBlockingQueue<Participant>()
        val left = LinkedBlockingQueue<Participant>()
        ann.addParticipantListener(object : DyteParticipantListener {
            override fun onJoined(participant: Participant) {
                joined.add(participant)
            }

            override fun onPeerLeft(participant: Participant) {
                left.add(participant)
            }
        })

        val ben = meeting("Ben")
        ben.join()
        val seen = joined.next()
        assertEquals(ben.self.id to "Ben", seen.id to seen.name)
        assertEquals(listOf(ann.self.id), ben.participants.getPresentParticipants().map { it.id } - ben.self.id)

        ben.leave()
        meetings.remove(ben)
        assertEquals(ben.self.id, left.next().id)
    }
}
