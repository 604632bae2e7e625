/*
 * Checks that MediaEngine.DEFAULT runs a block on local media and returns its snapshot. It also
 * checks that a ScreenShareCollector fed screenShareStarted and then screenShareStopped calls its
 * listener once, and that run on a closed engine throws WebRtcClosedException.
 */
package app.call

import io.dyte.core.media.MediaEngineFactory
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.take
import org.junit.Assert.assertEquals
import org.junit.Test
import webrtc.events.WebRtcClosedException

class MediaEngineTest {
    @Test
    fun engineRunsBlocksOnLocalMediaAndTellsItsEvents() = runBlocking {
        // Muting changes only audio; the returned snapshot still shows video enabled.
        val snapshot = MediaEngine.DEFAULT.run { it.mute() }
        assertEquals(false, snapshot.values["audioEnabled"])
        assertEquals(true, snapshot.values["videoEnabled"])

        val stopped = mutableListOf<String>()
        val collector = ScreenShareCollector(object : ScreenShareStopListener {
            override suspend fun onScreenShareStopped() { stopped += "stopped" }
        })
        // UNDISPATCHED starts collecting before the emits below, so neither value is missed.
        // take(2) ends the collection after both values, which lets join return.
        val job = launch(start = CoroutineStart.UNDISPATCHED) { MediaEngine.DEFAULT.values.take(2).collect(collector) }
        MediaEngine.DEFAULT.values.emit("screenShareStarted")
        MediaEngine.DEFAULT.values.emit("screenShareStopped")
        job.join()
        assertEquals(listOf("stopped"), stopped)
    }

    @Test(expected = WebRtcClosedException::class)
    fun closedEngineRefusesToRun(): Unit = runBlocking {
        val engine = MediaEngineFactory.create()
        engine.close()
        engine.run { it.unmute() }
    }
}
