/*
 * Drives the clip-recording activity end to end under Robolectric. Each test opens it with the
 * intent the launcher's entry starts, then presses its Compose texts through ComposeScreen. It
 * checks what is drawn and the state in the view model and in the DI container's recording use
 * case, psMgr and upload callback. Countdowns, timers and exit delays advance only when
 * screen.idle() moves the fake clock. The container comes from a singleton, so setup runs its
 * cleanup handler before each test opens the screen.
 */
package us.zoom.zclips.ui

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Process
import com.belrozo.videobox.LauncherActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowProcess
import us.zoom.feature.videoeffects.ui.ZmVideoEffectsHostActivity
import us.zoom.common.ps.jnibridge.PSMgr
import us.zoom.zclips.ComposeScreen
import us.zoom.zclips.data.ZClipsServiceImpl
import us.zoom.zclips.launcherEntry

@RunWith(RobolectricTestRunner::class)
class ZClipsRecordingActivityTest {

    private lateinit var controller: ActivityController<ZClipsRecordingActivity>
    private lateinit var activity: ZClipsRecordingActivity
    private lateinit var screen: ComposeScreen
    /**
     * A getter, so each use reads the container the singleton holds at that moment.
     */
    private val di get() = ZClipsServiceImpl.getInstance().zclipsDiContainer

    /** A device with a back and a front camera; the screen opens as the launcher's entry opens it. */
    @Before
    fun open() {
        val cameras = shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager::class.java))
        // Registers camera "0" facing back and camera "1" facing front.
        // cameraChosenBeforeStartCarriesTheRecording expects "1" after one Switch.
        for ((id, facing) in listOf("0" to CameraCharacteristics.LENS_FACING_BACK, "1" to CameraCharacteristics.LENS_FACING_FRONT)) {
            val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
            shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing)
            cameras.addCamera(id, characteristics)
        }
        // Runs before the activity is built, so the new screen starts without a recording or state
        // left by an earlier test.
        ZClipsServiceImpl.getInstance().zclipsDiContainer.getCleanupHandler().cleanUp()
        controller = Robolectric.buildActivity(ZClipsRecordingActivity::class.java, launcherEntry("Record a clip")).setup()
        activity = controller.get()
        screen = ComposeScreen(activity)
        screen.idle()
    }

    /** Closing the screen ends its animations and runs the frame still due, so the next test draws. */
    @After
    fun close() {
        controller.pause().stop().destroy()
        screen.idle(100)
        // Clears the record of killed processes, so each test's wasKilled check sees only kills
        // made during that test.
        ShadowProcess.clearKilledProcesses()
    }

    /** On the Record tab: Start, the 3-2-1 countdown, then camera recording with the Finish button. */
    private fun startCameraRecording() {
        screen.click("Record")
        screen.click("Start")
        // The first countdown number shows at once. idle(3000) then runs all three seconds, after
        // which the use case has started.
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
        // One second in, the countdown shows 2. Two more seconds reach 3000 ms in total, when
        // recording starts.
        screen.idle(1000)
        assertTrue(screen.shows("2"))
        screen.idle(2000)
        assertTrue(di.recordingUseCase.isStarted())
        // This loop sleeps in real time and idles between checks, giving up after 5 s of wall
        // clock. The assert after it prints every text on screen if "00:01 Finish" never appeared.
        val deadline = System.currentTimeMillis() + 5000
        while (!screen.shows("00:01 Finish") && System.currentTimeMillis() < deadline) {
            Thread.sleep(200)
            screen.idle(10)
        }
        assertTrue(screen.texts().toString(), screen.shows("00:01 Finish"))
    }

    @Test
    fun countdownOfAClearedModelStartsNothing() {
        screen.click("Record")
        screen.click("Start")
        // Clears the view model while its countdown is still running. After the full 3 s nothing
        // has started, so the countdown belongs to the cleared model.
        activity.viewModelStore.clear()
        screen.idle(3000)
        assertFalse(di.recordingUseCase.isStarted())
    }

    @Test
    fun pauseAndResume() {
        startCameraRecording()
        // Pause and Resume swap on one control, and the use case's paused state follows each
        // press.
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
        // Records two seconds before Finish, so there is a clip to upload.
        screen.idle(2000)
        screen.click("Finish")
        assertTrue(screen.shows("Finish and upload this clip?"))
        screen.click("Upload")
        // Upload stops the recording at once, before any idle.
        assertFalse(di.recordingUseCase.isStarted())
        screen.idle(100)
        // After 100 ms the exit state reports uploading, "Finishing" shows and the activity is
        // already finishing. The process is recorded as killed only after EXIT_CURTAIN_MILLIS
        // more.
        assertTrue(activity.mViewModel.exitFlow.value.isUploading)
        assertTrue(screen.shows("Finishing"))
        assertTrue(activity.isFinishing)
        screen.idle(ZClipsRecordingActivity.EXIT_CURTAIN_MILLIS)
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }

    @Test
    fun stopDiscardsRecordingAndTimer() {
        startCameraRecording()
        // Read before Stop, because the next checks ask psMgr about this recording after it is
        // discarded.
        val id = di.recordingUseCase.recordingId
        screen.click("Stop")
        assertFalse(di.recordingUseCase.isStarted())
        // Stop discards: the recorded length of that id is 0 and the timer text is back at
        // "00:00".
        assertEquals(0L, di.psMgr.recordedMillis(id))
        assertEquals("00:00", activity.mViewModel.timerTextFlow.value)
        // Two seconds later the controls are back to Start, with no Finish button left.
        screen.idle(2000)
        assertTrue(screen.shows("Start"))
        assertFalse(screen.shows("Finish"))
    }

    /** Records, then uploads with no network connected; returns the network to connect again. */
    private fun uploadWithoutNetwork(): NetworkInfo? {
        startCameraRecording()
        screen.idle(2000)
        val manager = activity.getSystemService(ConnectivityManager::class.java)!!
        // Keeps the current network info before setting no active network, so the caller can
        // restore it later.
        val network = manager.activeNetworkInfo
        shadowOf(manager).setActiveNetworkInfo(null)
        screen.click("Finish")
        screen.click("Upload")
        screen.idle()
        return network
    }

    @Test
    fun failedUploadWithCode2002OffersRetry() {
        val network = uploadWithoutNetwork()
        // With no active network the upload fails and offers Retry. The network is restored before
        // pressing Retry, and 100 ms later the failure text is gone and the exit state is
        // uploading.
        assertTrue(screen.shows("Upload failed. Try again?"))
        shadowOf(activity.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(network)
        screen.click("Retry")
        screen.idle(100)
        assertFalse(screen.shows("Upload failed"))
        assertTrue(activity.mViewModel.exitFlow.value.isUploading)
    }

    @Test
    fun failedUploadWithOtherCodeShowsError() {
        startCameraRecording()
        // Delivers an upload-finished result straight through the container's callback object,
        // with a failed result and code 5001, without pressing Finish.
        di.psCallback.dispatchUploadFinished(di.recordingUseCase.recordingId, PSMgr.RESULT_FAILED, 5001)
        screen.idle()
        // The code appears in the dialog as "(error 5001)". OK closes the dialog and resets the
        // dialog state's errorCode to empty.
        assertTrue(screen.shows("(error 5001)"))
        assertFalse(di.recordingUseCase.isStarted())
        screen.click("OK")
        assertFalse(screen.shows("error 5001"))
        assertEquals("", activity.mViewModel.dialogFlow.value.errorCode)
    }

    @Test
    fun switchingTabs() {
        screen.click("Live")
        // The selected tab is read from the view model as tabs[selectedIndex].
        assertEquals(RecordingTab.LiveTab, activity.mViewModel.tabFlow.value.let { it.tabs[it.selectedIndex] })
        screen.click("Record")
        assertEquals(RecordingTab.RecordTab, activity.mViewModel.tabFlow.value.let { it.tabs[it.selectedIndex] })
        assertTrue(activity.mViewModel.controlsFlow.value.isRecordButtonVisible)
        assertFalse(activity.mViewModel.controlsFlow.value.isStartButtonVisible)
    }

    @Test
    fun audioAndVideoToggles() {
        // Each toggle's label flips to the opposite action. With video stopped, no Switch control
        // is shown.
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
        // Back during a recording asks first. Keep recording closes the dialog and leaves the
        // recording running. A second back followed by Discard stops it, finishes the activity and
        // records a process kill.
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
        assertTrue(activity.isFinishing)
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }

    @Test
    fun backWithNothingRecordedLeavesAtOnce() {
        // With nothing recorded, back finishes at once without the discard dialog.
        activity.onBackPressedDispatcher.onBackPressed()
        screen.idle()
        assertFalse(screen.shows("Discard this recording?"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun cameraChosenBeforeStartCarriesTheRecording() {
        // Switch is pressed before recording, so the recording started afterwards carries camera
        // "1", the front camera registered in open().
        screen.click("Switch")
        startCameraRecording()
        assertEquals("1", di.psMgr.cameraId(di.recordingUseCase.recordingId))
    }

    @Test
    fun effectsOpensTheVideoEffectsScreen() {
        screen.click("Effects")
        // Robolectric records the started intent instead of launching it, so the test reads the
        // target class from the recorded intent.
        assertEquals(ZmVideoEffectsHostActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun refreshUploadsAFailedClipAgain() {
        val network = uploadWithoutNetwork()
        // Cancel closes the failure dialog without retrying. Once the network is back, Refresh
        // uploads the failed clip and the screen goes to its Finishing exit.
        screen.click("Cancel")
        assertFalse(screen.shows("Upload failed"))
        shadowOf(activity.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(network)
        screen.click("Refresh")
        screen.idle(100)
        assertTrue(screen.shows("Finishing"))
        assertTrue(activity.isFinishing)
    }

    /** Close kills the process of the clips screens, which is not the launcher's. */
    @Test
    fun clipsScreensRunInTheirOwnProcess() {
        // Process names come from the manifest entries. Under Robolectric every activity shares
        // the test's own pid, so wasKilled on myPid only shows that Close asked for a kill.
        val launcher = activity.packageManager.getActivityInfo(ComponentName(activity, LauncherActivity::class.java), 0).processName
        for (type in listOf(ZClipsRecordingActivity::class.java, ZClipsVideoActivity::class.java)) {
            val process = activity.packageManager.getActivityInfo(ComponentName(activity, type), 0).processName
            assertEquals("${activity.packageName}:clips", process)
            assertNotEquals(launcher, process)
        }
        screen.click("Close")
        assertTrue(activity.isFinishing)
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }

    @Test
    fun refusedProjectionPermissionStartsNothing() {
        // Start pressed straight away asks for the projection permission through an activity for
        // result. The test answers RESULT_CANCELED. After 3 s nothing has started, the spinner is
        // hidden and Start shows again.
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
