/*
 * Hosts the clip recording screen. onCreate gets the view model from a factory that reads the
 * clips module's shared container, starts it with the video and audio extras, sets the Compose
 * content, starts collecting the view model's events and installs the back handler. MainScreen
 * builds the camera preview, toolbar, tabs and bottom button from the main state it is handed and
 * from three flows of the view model. Screen capture results, picture-in-picture changes and exit
 * requests are all passed on to the view model, which must be set before any of them run.
 */
package us.zoom.zclips.ui

import android.content.Intent
import android.content.res.Configuration
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.addCallback
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import us.zoom.feature.videoeffects.ui.ZmVideoEffectsHostActivity
import us.zoom.proguard.RecordingMainState
import us.zoom.proguard.ActivityHelper
import us.zoom.videomeetings.R
import us.zoom.zclips.data.ZClipsServiceImpl
import us.zoom.zclips.ui.composeUI.CountDownRecordingButton
import us.zoom.zclips.ui.composeUI.PSCameraView
import us.zoom.zclips.ui.composeUI.ZClipsRecordingBottomButton
import us.zoom.zclips.ui.composeUI.ZClipsRecordingFinishingButton
import us.zoom.zclips.ui.composeUI.ZClipsRecordingScrollableTab
import us.zoom.zclips.ui.composeUI.ToolbarButton
import us.zoom.zclips.ui.composeUI.ZClipsRecordingToolbar

/** The clip recording screen. */
class ZClipsRecordingActivity : ComponentActivity() {

    /**
     * Set in onCreate before the content or any callback uses it; reading it earlier throws.
     */
    lateinit var mViewModel: ZClipsRecordingViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The provider keeps one view model per activity across recreation, so Factory runs only
        // when none exists yet.
        mViewModel = ViewModelProvider(this, Factory(this))[ZClipsRecordingViewModel::class.java]
        // Runs on every onCreate, recreation included. A missing extra counts as true, so video
        // and audio both start on unless the intent says otherwise.
        mViewModel.initialize(
            intent.getBooleanExtra(EXTRA_VIDEO, true),
            intent.getBooleanExtra(EXTRA_AUDIO, true),
        )
        setContent { ZClipsRecordingSurface(this)() }
        // Collection runs in lifecycleScope and is cancelled when the activity is destroyed.
        lifecycleScope.launch { collectRecordingEvents() }
        // Back asks before dropping a recording; with nothing recorded it leaves at once.
        onBackPressedDispatcher.addCallback(this) {
            // The choice reads the controls flow's value at the moment of the press, not a
            // collected copy.
            if (mViewModel.controlsFlow.value.isStopButtonVisible) BackPressedAction(this@ZClipsRecordingActivity)()
            else LeaveScreenAction(this@ZClipsRecordingActivity)()
        }
    }

    /** Asks for screen capture; the answer goes to the view model. */
    fun requestScreenRecording() {
        // The consent screen's answer comes back in onActivityResult under REQUEST_PROJECTION.
        val manager = getSystemService(MediaProjectionManager::class.java)!!
        @Suppress("DEPRECATION")
        startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_PROJECTION)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        // Other request codes are ignored; the result code and data reach the view model
        // unchanged, including a refusal.
        if (requestCode == REQUEST_PROJECTION) {
            mViewModel.onRecordingPermissionResult(resultCode, data)
        }
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // Called after super, so the view model sees each change of picture-in-picture mode.
        mViewModel.onPipModeChanged(isInPictureInPictureMode)
    }

    /** The clip is uploaded: the exit curtain covers the screen while it closes. */
    fun finishRecording() {
        // Passes true with EXIT_CURTAIN_MILLIS, 1500 ms; leaveRecording passes false and no delay
        // argument.
        mViewModel.onRequestExitAndKillProcess(true, EXIT_CURTAIN_MILLIS)
    }

    /** Leaves at once, dropping an unfinished recording. */
    fun leaveRecording() {
        mViewModel.onRequestExitAndKillProcess(false)
    }

    fun resetUi() {
        ActivityHelper.setWindowFlag(this, false)
    }

    fun killProcess() {
        // Finishes the activity and removes its task from the recent tasks list.
        finishAndRemoveTask()
    }

    @Composable
    fun MainScreen(modifier: Modifier = Modifier, onGetUIState: () -> RecordingMainState) {
        // onGetUIState is called once per composition of MainScreen. The three flows are collected
        // only while the lifecycle is at least started.
        val state = onGetUIState()
        val toolbarState = mViewModel.menuFlow.collectAsStateWithLifecycle(lifecycle = lifecycle)
        val tabState = mViewModel.tabFlow.collectAsStateWithLifecycle(lifecycle = lifecycle)
        val timerText = mViewModel.timerTextFlow.collectAsStateWithLifecycle(lifecycle = lifecycle)
        Box(modifier.fillMaxSize()) {
            // Rotation comes from the view's display, or 0 when the view has no display. The
            // preview gets 8 dp padding, a corner radius of 32 and accessibility on.
            PSCameraView(Modifier.fillMaxSize().padding(8.dp), LocalView.current.display?.rotation ?: 0, 32f, true)
            // The toolbar shows only while the main state's toggle flag is set. Its final zeros
            // pass no default bits, so every handler given here is used.
            if (state.isToggleButtonVisible) {
                ZClipsRecordingToolbar(
                    Modifier.align(Alignment.TopCenter),
                    ToolbarStateAction(toolbarState),
                    { mViewModel.onToggleAudio() },
                    { startActivity(Intent(this@ZClipsRecordingActivity, ZmVideoEffectsHostActivity::class.java)) },
                    StopRequestAction(this@ZClipsRecordingActivity),
                    { mViewModel.onClickToggleVideo() },
                    { mViewModel.onClickSwitchCamera() },
                    ToggleRecordingAction(this@ZClipsRecordingActivity),
                    CloseClickAction(this@ZClipsRecordingActivity),
                    currentComposer, 0, 0,
                )
            }
            // Driven by the toolbar state, not the main state, so it can show while the toolbar is
            // hidden.
            if (toolbarState.value.isRefreshButtonVisible) {
                ToolbarButton(
                    stringResource(R.string.zm_clips_refresh), RefreshClickAction(this@ZClipsRecordingActivity),
                    Modifier.align(Alignment.TopEnd).padding(top = 52.dp, end = 8.dp),
                )
            }
            Column(Modifier.align(Alignment.BottomCenter).padding(bottom = 24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // The tabs hide while the stop button or the upload spinner shows.
                if (!state.isStopButtonVisible && !state.isUploadSpinnerVisible) {
                    ZClipsRecordingScrollableTab(Modifier.padding(bottom = 16.dp), TabStateAction(tabState), TabSelectAction(this@ZClipsRecordingActivity))
                }
                when {
                    // The branches are checked in order: uploading wins over recording, and
                    // recording over starting. With both the spinner and stop flags set, only the
                    // finishing button shows; with none of the flags set, the column holds no
                    // button.
                    state.isUploadSpinnerVisible -> ZClipsRecordingFinishingButton()
                    // isPaused comes from the toolbar state's recordingButtonState; the finish
                    // text is built from the label and the timer text flow.
                    state.isStopButtonVisible -> ZClipsRecordingBottomButton(
                        onGetText = FinishTimeTextAction(stringResource(R.string.zm_clips_finish), timerText),
                        isPaused = toolbarState.value.recordingButtonState,
                        onClickToggle = ToggleRecordingAction(this@ZClipsRecordingActivity),
                        onClickFinish = ConfirmStopAction(this@ZClipsRecordingActivity),
                    )
                    // The countdown text comes from the toolbar state; an empty one makes the
                    // button show its start label instead.
                    state.isStartButtonVisible || state.isRecordButtonVisible || state.isStartSpinnerVisible -> CountDownRecordingButton(
                        countDownTxt = toolbarState.value.timerText,
                        enabled = state.isStartEnabled,
                        onClick = StartRecordingAction(this@ZClipsRecordingActivity),
                    )
                }
            }
        }
    }

    @Composable
    fun PreviewMainScreen() {
        // Remembered, so the preview keeps one state across recompositions.
        val uiState = remember { mutableStateOf(RecordingMainState(isStartButtonVisible = true, isToggleButtonVisible = true, isStartEnabled = true)) }
        MainScreen(onGetUIState = PreviewUiStateAction(uiState))
    }

    /** Makes the view model from the clips module's container. */
    class Factory(private val activity: ComponentActivity) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // The container is made on first access and then shared, so every view model made here
            // uses the same engine and managers until the container is cleaned up.
            val di = ZClipsServiceImpl.getInstance().zclipsDiContainer
            // modelClass is not checked; the result is always a ZClipsRecordingViewModel cast to
            // T.
            return ZClipsRecordingViewModel(
                activity.applicationContext, di.psMgr, di.projectionMgr, di.cameraMgr, di.utils, di.recordingUseCase, di.psCallback,
            ) as T
        }
    }

    companion object {
        /**
         * Intent extra keys, read in onCreate as booleans.
         */
        const val EXTRA_VIDEO = "video"
        const val EXTRA_AUDIO = "audio"
        /**
         * Request code matched in onActivityResult.
         */
        const val REQUEST_PROJECTION = 1001
        /**
         * Delay in milliseconds passed when finishing with the exit curtain.
         */
        const val EXIT_CURTAIN_MILLIS = 1500L
    }
}
