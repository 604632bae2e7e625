package app.call

import android.app.Activity
import app.participant.MeetingInfo
import core.MeetingFactory
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import standin.MeetingServer
import standin.consumersOf
import webrtc.events.MediaKind
import webrtc.events.MediaTrack

/** The media manager as the program's meeting creates it, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class MeetingMediaTest {
    private val server = MeetingServer().start()

    @After
    fun tearDown() = server.stop()

    @Test
    fun aMicPublishedInOneMeetingIsConsumedByTheOther() = runBlocking {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val (ann, ben) = listOf("Ann", "Ben").map { name -> MeetingFactory.create(activity).also { it.init(MeetingInfo("room-1", name)) } }
        try {
            ben.join()
            ann.join()
            ann.getPeerManager().shareMic(MediaTrack.create(MediaKind.Audio))
            withTimeout(10_000) { while (ben.getPeerManager().getConsumers().isEmpty()) delay(20) }
            val consumer = ben.getPeerManager().getConsumers().values.single()
            assertEquals(MediaKind.Audio, consumer.kind)
            assertEquals(mapOf(consumer.consumerId to false), server.consumersOf(ben.self.id))
        } finally {
            listOf(ann, ben).forEach { runCatching { it.leave() } }
        }
    }
}
