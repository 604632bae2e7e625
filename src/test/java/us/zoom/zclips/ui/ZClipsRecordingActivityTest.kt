package us.zoom.zclips.ui

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Process
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess
import us.zoom.common.ps.jnibridge.PSMgr
import us.zoom.zclips.ComposeScreen
import us.zoom.zclips.data.ZClipsServiceImpl

@RunWith(RobolectricTestRunner::class)
class ZClipsRecordingActivityTest {

    private lateinit var controller: ActivityController<ZClipsRecordingActivity>
    private lateinit var activity: ZClipsRecordingActivity
    private lateinit var screen: ComposeScreen
    private val di get() = ZClipsServiceImpl.getInstance().zclipsDiContainer

    @Before
    fun open() {
        ZClipsServiceImpl.getInstance().zclipsDiContainer.getCleanupHandler().cleanUp()
        controller = Robolectric.buildActivity(ZClipsRecordingActivity::class.java).setup()
        activity = controller.get()
        screen = ComposeScreen(activity)
        screen.idle()
    }

    /** Closing the screen ends its animations and runs the frame still due, so the next test draws. */
    @After
    fun close() {
        controller.pause().stop().destroy()
        screen.idle(100)
        ShadowProcess.clearKilledProcesses()
    }

    /** On the Record tab: Start, the 3-2-1 countdown, then camera recording with the Finish button. */
    private fun startCameraRecording() {
        screen.click("Record")
        screen.click("Start")
        assertTrue(screen.shows("3"))
        screen.idle(3000)
        assertTrue(di.recordingUseCase.isStarted())
    }

    @Test
    fun showsToolbarTabsAndStartButton() {
        for (text in listOf("Close", "Mute", "Stop video", "Clip", "Live", "Record", "Start")) {
            assertTrue(text, screen.shows(text))
        }
    }

    @Test
    fun startRunsCountdownThenTimer() {
        screen.click("Record")
        screen.click("Start")
        assertTrue(screen.shows("3"))
        screen.idle(1000)
        assertTrue(screen.shows("2"))
        screen.idle(2000)
        assertTrue(di.recordingUseCase.isStarted())
        val deadline = System.currentTimeMillis() + 5000
        while (!screen.shows("00:01 Finish") && System.currentTimeMillis() < deadline) {
            Thread.sleep(200)
            screen.idle(10)
        }
        assertTrue(screen.texts().toString(), screen.shows("00:01 Finish"))
    }

    @Test
    fun pauseAndResume() {
        startCameraRecording()
        screen.click("Pause")
        assertTrue(di.recordingUseCase.isPaused())
        assertTrue(screen.shows("Resume"))
        screen.click("Resume")
        assertFalse(di.recordingUseCase.isPaused())
        assertTrue(screen.shows("Pause"))
    }

    @Test
    fun finishThenUploadShowsExitCurtainAndExits() {
        startCameraRecording()
        screen.idle(2000)
        screen.click("Finish")
        assertTrue(screen.shows("Finish and upload this clip?"))
        screen.click("Upload")
        assertFalse(di.recordingUseCase.isStarted())
        screen.idle(100)
        assertTrue(activity.mViewModel.exitFlow.value.isUploading)
        assertTrue(screen.shows("Finishing"))
        assertTrue(activity.isFinishing)
        screen.idle(ZClipsRecordingActivity.EXIT_CURTAIN_MILLIS)
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }

    @Test
    fun stopDiscardsRecordingAndTimer() {
        startCameraRecording()
        val id = di.recordingUseCase.recordingId
        screen.click("Stop")
        assertFalse(di.recordingUseCase.isStarted())
        assertEquals(0L, di.psMgr.recordedMillis(id))
        assertEquals("00:00", activity.mViewModel.timerTextFlow.value)
        screen.idle(2000)
        assertTrue(screen.shows("Start"))
        assertFalse(screen.shows("Finish"))
    }

    @Test
    fun failedUploadWithCode2002OffersRetry() {
        startCameraRecording()
        screen.idle(2000)
        val manager = activity.getSystemService(ConnectivityManager::class.java)!!
        val network = manager.activeNetworkInfo
        shadowOf(manager).setActiveNetworkInfo(null)
        screen.click("Finish")
        screen.click("Upload")
        screen.idle()
        assertTrue(screen.shows("Upload failed. Try again?"))
        shadowOf(manager).setActiveNetworkInfo(network)
        screen.click("Retry")
        screen.idle(100)
        assertFalse(screen.shows("Upload failed"))
        assertTrue(activity.mViewModel.exitFlow.value.isUploading)
    }

    @Test
    fun failedUploadWithOtherCodeShowsError() {
        startCameraRecording()
        di.psCallback.dispatchUploadFinished(di.recordingUseCase.recordingId, PSMgr.RESULT_FAILED, 5001)
        screen.idle()
        assertTrue(screen.shows("(error 5001)"))
        assertFalse(di.recordingUseCase.isStarted())
        screen.click("OK")
        assertFalse(screen.shows("error 5001"))
        assertEquals("", activity.mViewModel.dialogFlow.value.errorCode)
    }

    @Test
    fun switchingTabs() {
        screen.click("Live")
        assertEquals(RecordingTab.LiveTab, activity.mViewModel.tabFlow.value.let { it.tabs[it.selectedIndex] })
        screen.click("Record")
        assertEquals(RecordingTab.RecordTab, activity.mViewModel.tabFlow.value.let { it.tabs[it.selectedIndex] })
        assertTrue(activity.mViewModel.controlsFlow.value.isRecordButtonVisible)
        assertFalse(activity.mViewModel.controlsFlow.value.isStartButtonVisible)
    }

    @Test
    fun audioAndVideoToggles() {
        screen.click("Mute")
        assertFalse(activity.mViewModel.menuFlow.value.isAudioOn)
        assertTrue(screen.shows("Unmute"))
        screen.click("Stop video")
        assertFalse(activity.mViewModel.menuFlow.value.isVideoOn)
        assertTrue(screen.shows("Start video"))
        assertFalse(screen.shows("Switch"))
    }

    @Test
    fun backLeadsToLeaveDialogThatDiscards() {
        startCameraRecording()
        activity.onBackPressedDispatcher.onBackPressed()
        screen.idle()
        assertTrue(screen.shows("Discard this recording?"))
        screen.click("Keep recording")
        assertTrue(di.recordingUseCase.isStarted())
        activity.onBackPressedDispatcher.onBackPressed()
        screen.idle()
        screen.click("Discard")
        assertFalse(di.recordingUseCase.isStarted())
        assertFalse(screen.shows("Discard this recording?"))
    }

    @Test
    fun refusedProjectionPermissionStartsNothing() {
        screen.click("Start")
        val request = shadowOf(activity).nextStartedActivityForResult
        assertNotNull(request)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, Intent())
        screen.idle(3000)
        assertFalse(di.recordingUseCase.isStarted())
        assertFalse(activity.mViewModel.controlsFlow.value.isStartSpinnerVisible)
        assertTrue(screen.shows("Start"))
    }
}
