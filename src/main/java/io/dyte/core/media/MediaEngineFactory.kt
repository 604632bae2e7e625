package io.dyte.core.media

import app.call.CallController
import app.call.DefaultCallController
import app.call.MediaEngine
import webrtc.events.MediaResult
import webrtc.events.WebRtcClosedException

/** Makes the media engine that [MediaEngine.DEFAULT] forwards to. */
object MediaEngineFactory {
    @JvmStatic
    fun create(): MediaEngine = LocalMediaEngine(DefaultCallController())
}

/**
 * Runs blocks against the local microphone and camera, one at a time, and reports their state
 * after each; once closed, the media is released and every run throws.
 */
private class LocalMediaEngine(private val call: CallController) : MediaEngine {
    private var closed = false

    override suspend fun run(block: Function1<in CallController, Unit>): MediaResult = synchronized(this) {
        if (closed) throw WebRtcClosedException("The media engine is closed")
        call.prepare()
        block(call)
        call.getSnapshot()
    }

    @Synchronized
    override fun close() {
        closed = true
        call.dispose()
    }
}
