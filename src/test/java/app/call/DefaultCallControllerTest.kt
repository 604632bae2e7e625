/*
 * Drives the default call controller through prepare, mute and stopVideo, and checks that the
 * snapshot shows both kinds disabled with no device. It then checks that unmute and resume
 * re-enable the tracks from getConfig and getVideoTrack. Selecting back twice leaves the camera
 * facing away from the front, and dispose ends both tracks and leaves getTrack null.
 */
package app.call

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import webrtc.TrackState
import webrtc.state

class DefaultCallControllerTest {
    @Test
    fun localMediaIsMutedStoppedResumedAndReleased() {
        val call: CallController = DefaultCallController()
        call.prepare()
        val mic = call.getConfig()!!
        val cam = call.getVideoTrack()!!
        call.mute()
        call.stopVideo()
        assertEquals(mapOf("audioEnabled" to false, "videoEnabled" to false, "deviceId" to null), call.getSnapshot().values)
        call.unmute()
        call.resume()
        assertTrue(mic.enabled && cam.enabled)

        call.selectDevice("back")
        assertFalse(cam.native.facingFront)
        call.selectDevice("back")
        assertFalse(cam.native.facingFront)

        call.dispose()
        assertEquals(TrackState.Ended, mic.state)
        assertEquals(TrackState.Ended, cam.state)
        assertNull(call.getTrack())
    }
}
