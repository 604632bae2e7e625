/*
 * Drives a recording screen from one view model. User actions, camera events, projection frames
 * and native upload callbacks change private fields, and most of those changes end in
 * refreshUiState, which rebuilds six StateFlows from the fields. One-shot navigation and exit
 * requests go out through eventsFlow instead. initialize registers the native callback and camera
 * listeners and applies the starting audio and video flags, and onCleared removes those listeners.
 * A recording goes through a short countdown, then a per-second elapsed timer, and ends in
 * stopRecording, after which an upload result may open a retry or error dialog.
 */
package us.zoom.zclips.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.CountDownTimer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import us.zoom.common.ps.jnibridge.PSCallback
import us.zoom.common.ps.jnibridge.PSMgr
import us.zoom.core.helper.ZMLog
import us.zoom.proguard.CameraEventListener
import us.zoom.proguard.CameraManager
import us.zoom.proguard.ProjectionManager
import us.zoom.proguard.PsEventListener
import us.zoom.proguard.RecordingActionEvent
import us.zoom.proguard.RecordingControlsState
import us.zoom.proguard.RecordingDialogState
import us.zoom.proguard.RecordingExitingState
import us.zoom.proguard.RecordingUiState
import us.zoom.proguard.RecordingUseCase
import us.zoom.proguard.RecordingUtils
import us.zoom.proguard.ShareEventListener
import us.zoom.proguard.ZClipsRecordingUIState
import us.zoom.zclips.data.ZClipsServiceImpl

/**
 * All collaborators are passed in. The view model keeps its listeners registered on psCallback and
 * cameraMgr from initialize until onCleared.
 */
class ZClipsRecordingViewModel(
  private val appCtx: Context,
  private val psMgr: PSMgr,
  private val projectionMgr: ProjectionManager,
  private val cameraMgr: CameraManager,
  private val utils: RecordingUtils,
  private val recordingUseCase: RecordingUseCase,
  private val psCallback: PSCallback,
) : ViewModel() {

  /**
   * Chosen once at construction, so a later change to the live-tab setting does not change the tab
   * list. The list order defines the selectedIndex reported in tabFlow.
   */
  private val visibleTabs = if (utils.isLiveTabEnabled()) allTabs else noLiveTabs

  /**
   * Volatile because the timer's producer loop reads it on Dispatchers.Default, while the click
   * handlers write it on another thread.
   */
  @Volatile
  private var isPaused = false

  /**
   * Non-null exactly while a countdown runs. isCountdownRunning derives from it, and onFinish or
   * cancelCountdown clears it.
   */
  private var countdownTimer: StartCountdownTimer? = null
  /**
   * Held so that a second start is ignored and so that cancelRecordingTimer can stop the ticking
   * coroutine.
   */
  private var recordingTimerJob: Job? = null

  /**
   * Guards initialize so the listeners are registered only once.
   */
  private var initialized = false
  private var isInPipMode = false
  private var isExitPending = false
  /**
   * True while a kept recording or a retried upload waits for OnAsyncRecordingUploadFinished.
   * While it is true, Start is disabled, the upload spinner shows and Close asks for confirmation.
   */
  private var isDialogPending = false
  private var showStopDialog = false
  private var showLeaveDialog = false
  private var showCloseDialog = false
  private var showRetryDialog = false
  private var hasUploadError = false
  private var isVideoEnabled = true
  private var isAudioEnabled = true
  /**
   * Seconds left in the start countdown, shown through the menu state. It is empty when no
   * countdown runs.
   */
  private var countdownText = ""
  private var elapsedText = "00:00"
  private var errorCode = ""
  /**
   * Starts on ClipTab, the first entry of either tab list.
   */
  private var selectedTab: RecordingTab = visibleTabs[0]

  private val isCountdownRunning: Boolean
    get() = countdownTimer != null

  private val shareFrameListener = ShareFrameListener()

  /**
   * Each flow is seeded by reading the fields above during construction, so these declarations
   * must stay after those fields. initialize refreshes the flows once the real flags are known.
   */
  private val _controlsFlow = MutableStateFlow(currentControlsState())
  val controlsFlow: StateFlow<RecordingControlsState> = _controlsFlow

  private val _menuFlow = MutableStateFlow(currentMenuUiState())
  val menuFlow: StateFlow<RecordingUiState> = _menuFlow

  private val _tabFlow = MutableStateFlow(currentTabUiState())
  val tabFlow: StateFlow<ZClipsRecordingUIState> = _tabFlow

  private val _dialogFlow = MutableStateFlow(currentDialogUiState())
  val dialogFlow: StateFlow<RecordingDialogState> = _dialogFlow

  private val _exitingFlow = MutableStateFlow(currentExitingUiState())
  val exitFlow: StateFlow<RecordingExitingState> = _exitingFlow

  private val _timerFlow = MutableStateFlow(currentTimerText())
  val timerTextFlow: StateFlow<String> = _timerFlow

  /**
   * No replay and no buffer. emit suspends until every current collector has taken the event, and
   * an event sent while nothing collects is lost.
   */
  private val _eventsFlow = MutableSharedFlow<RecordingActionEvent>()
  val eventsFlow: SharedFlow<RecordingActionEvent> = _eventsFlow

  /**
   * Later calls are ignored, so the flags passed the first time win. The refresh is needed because
   * the flows still hold states built from the default true flags.
   */
  fun initialize(videoEnabled: Boolean, audioEnabled: Boolean) {
    if (initialized) {
      return
    }
    isVideoEnabled = videoEnabled
    isAudioEnabled = audioEnabled
    psCallback.observe(recordingCallback)
    cameraMgr.addListener(cameraListener)
    initialized = true
    refreshUiState()
  }

  private fun currentControlsState(): RecordingControlsState {
    // Example: on RecordTab with video on, the record button shows and the start button hides. On
    // ClipTab the start button shows, and the record button shows only in PiP with video on.
    val recordButtonVisible = isVideoEnabled && (isInPipMode || selectedTab == RecordingTab.RecordTab)
    val startButtonVisible = selectedTab == RecordingTab.ClipTab || selectedTab == RecordingTab.LiveTab
    return RecordingControlsState(
      isStartButtonVisible = startButtonVisible,
      isToggleButtonVisible = !isInPipMode,
      isRecordButtonVisible = recordButtonVisible,
      isLiveButtonVisible = isVideoEnabled && selectedTab == RecordingTab.LiveTab,
      isStartEnabled = !recordingUseCase.isStarted() && !isCountdownRunning && !isDialogPending,
      isStopButtonVisible = recordingUseCase.isStarted(),
      isUploadSpinnerVisible = isDialogPending,
      isStartSpinnerVisible = isCountdownRunning
    )
  }

  private fun currentExitingUiState(): RecordingExitingState {
    return RecordingExitingState(isUploading = isExitPending)
  }

  private fun currentTabUiState(): ZClipsRecordingUIState {
    // indexOf returns -1 when selectedTab is not in visibleTabs, for example LiveTab when the live
    // tab is disabled.
    return ZClipsRecordingUIState(tabs = visibleTabs, selectedIndex = visibleTabs.indexOf(selectedTab))
  }

  private fun currentDialogUiState(): RecordingDialogState {
    return RecordingDialogState(
      showStopDialog = showStopDialog,
      showLeaveDialog = showLeaveDialog,
      showCloseDialog = showCloseDialog,
      showRetryDialog = showRetryDialog,
      hasUploadError = hasUploadError,
      errorCode = errorCode
    )
  }

  /**
   * Most buttons hide while the countdown runs. The video and settings icons hide once recording
   * has started, and the audio icon hides only when recording has started on ClipTab.
   */
  private fun currentMenuUiState(): RecordingUiState {
    val showVideoIcon = !recordingUseCase.isStarted()
    val showAudioIcon = !recordingUseCase.isStarted() || selectedTab != RecordingTab.ClipTab
    val showTitle = recordingUseCase.isStarted()
    val enableTitle = recordingUseCase.isStarted()
    val showBack = !isCountdownRunning
    val showViewButton = utils.canViewFailedUploads() && selectedTab != RecordingTab.ClipTab && !isCountdownRunning
    val enableRefresh = !isDialogPending
    val showManageUpload = selectedTab != RecordingTab.ClipTab && !isCountdownRunning
    val showMore = selectedTab != RecordingTab.ClipTab && isVideoEnabled && !isCountdownRunning
    val enableSwitch = !isCountdownRunning
    val showVideoSettings = !isCountdownRunning
    return RecordingUiState(
      isSidePanelButtonVisible = true,
      isSwitchCameraButtonVisible = enableSwitch,
      isSettingButtonVisible = showVideoIcon,
      isVideoButtonVisible = showVideoIcon,
      isAudioButtonVisible = showAudioIcon,
      isTitleVisible = showTitle,
      showCountdownTimer = enableTitle,
      isCloseButtonVisible = showBack,
      isViewFailedUploadButtonVisible = showViewButton,
      isRefreshButtonVisible = enableRefresh,
      isManageUploadButtonVisible = showManageUpload,
      isMoreButtonVisible = showMore,
      isWebLinkButtonVisible = enableSwitch,
      isVideoSettingsOptionVisible = showVideoSettings,
      isAudioOn = isAudioEnabled,
      isVideoOn = isVideoEnabled,
      recordingButtonState = recordingUseCase.isPaused(),
      isCameraFacing = cameraMgr.isFrontCamera(),
      timerText = countdownText
    )
  }

  private fun currentTimerText(): String {
    return elapsedText
  }

  private fun refreshUiState() {
    _controlsFlow.value = currentControlsState()
    _menuFlow.value = currentMenuUiState()
    _tabFlow.value = currentTabUiState()
    _dialogFlow.value = currentDialogUiState()
    _exitingFlow.value = currentExitingUiState()
    _timerFlow.value = currentTimerText()
  }

  /**
   * Only one timer runs at a time: a call made while one exists is ignored, so the elapsed count
   * does not restart. isPaused is seeded from the use case, so a recording that is already paused
   * does not count.
   */
  private fun startRecordingTimer() {
    if (recordingTimerJob == null) {
      isPaused = recordingUseCase.isPaused()
      recordingTimerJob = viewModelScope.launch {
        // Collection runs on Main, so elapsedText and refreshUiState are only touched there. The
        // flowOn below moves just the counting and formatting to Default.
        withContext(Dispatchers.Main) {
          // Emits the elapsed milliseconds once a second, skipping ticks while paused.
          flow {
            // time counts only the ticks that were not paused, so it measures recording time, not
            // wall time. The first value, 0, is emitted at once.
            var time = 0L
            while (currentCoroutineContext().isActive) {
              if (isPaused) {
                // hold on
              } else {
                emit(time)
                time += 1000
              }
              delay(1000)
            }
          }.map {
            // Example: 3,725,000 ms gives 1 h, 2 min and 5 s, formatted as "01:02:05". 65,000 ms
            // gives "01:05", because hours appear only when above zero.
            val hours = TimeUnit.MILLISECONDS.toHours(it)
            val minutes = TimeUnit.MILLISECONDS.toMinutes(it - TimeUnit.HOURS.toMillis(hours))
            val seconds =
              TimeUnit.MILLISECONDS.toSeconds(it - TimeUnit.HOURS.toMillis(hours) - TimeUnit.MINUTES.toMillis(minutes))
            val hoursStr = if (hours >= 10) hours.toString() else "0$hours"
            val minStr = if (minutes >= 10) minutes.toString() else "0$minutes"
            val secondsStr = if (seconds >= 10) seconds.toString() else "0$seconds"

            if (hours > 0) "$hoursStr:$minStr:$secondsStr" else "$minStr:$secondsStr"
          }.flowOn(Dispatchers.Default).collect {
            elapsedText = it
            refreshUiState()
          }
        }
      }
    }
  }

  /**
   * Cancelling early means onFinish never runs, so the pending start action is dropped.
   */
  private fun cancelCountdown() {
    if (countdownTimer != null) {
      countdownText = ""
      countdownTimer?.cancel()
      countdownTimer = null
    }
  }

  /**
   * Resets the text to "00:00". The new text reaches timerTextFlow only on the next
   * refreshUiState.
   */
  private fun cancelRecordingTimer() {
    if (recordingTimerJob != null) {
      elapsedText = "00:00"
      recordingTimerJob?.cancel()
      recordingTimerJob = null
    }
  }

  /**
   * Back acts like a leave request and only opens the leave dialog.
   */
  fun onBackPressed() {
    onLeaveRequested()
  }

  /**
   * isPaused changes only when recordingUseCase reports the new state, so a pause or resume
   * that does not take effect leaves the timer as it was.
   */
  fun onClickToggleRecording() {
    if (recordingUseCase.isPaused()) {
      recordingUseCase.resumeRecording()
      if (recordingUseCase.isStarted() && !recordingUseCase.isPaused()) {
        isPaused = recordingUseCase.isPaused()
      }
    } else {
      recordingUseCase.pauseRecording()
      if (recordingUseCase.isStarted() && recordingUseCase.isPaused()) {
        isPaused = recordingUseCase.isPaused()
      }
    }
    refreshUiState()
  }

  /**
   * The flag flips first, so applyVideoState starts or stops video to match the new value.
   */
  fun onClickToggleVideo() {
    isVideoEnabled = !isVideoEnabled
    applyVideoState()
    refreshUiState()
  }

  fun onToggleAudio() {
    isAudioEnabled = !isAudioEnabled
    applyAudioState()
    refreshUiState()
  }

  /**
   * Stops without keeping the recording, and also drops any countdown in progress so its start
   * action never fires.
   */
  fun onStopRequested() {
    stopRecording(false)
    cancelCountdown()
    refreshUiState()
  }

  fun onLeaveRequested() {
    showLeaveDialog = true
    refreshUiState()
  }

  /**
   * While an upload is pending, Close asks for confirmation. Otherwise, a started recording
   * navigates home, except when video is on outside ClipTab with the live tab enabled, which goes
   * to the visible-for-me screen. With no recording, an exit already in progress only repeats the
   * exit event; if no exit is in progress, the process shuts down.
   */
  fun onClickClose() {
    if (isDialogPending) {
      showCloseDialog = true
      refreshUiState()
    } else {
      viewModelScope.launch {
        if (recordingUseCase.isStarted()) {
          if (isVideoEnabled) {
            if (selectedTab == RecordingTab.ClipTab) {
              _eventsFlow.emit(RecordingActionEvent(navigateBackToHome = true))
            } else {
              if (utils.isLiveTabEnabled()) {
                _eventsFlow.emit(RecordingActionEvent(navigateToTakeVisibleForMeActivity = true))
              } else {
                _eventsFlow.emit(RecordingActionEvent(navigateBackToHome = true))
              }
            }
          } else {
            _eventsFlow.emit(RecordingActionEvent(navigateBackToHome = true))
          }
        } else {
          if (isExitPending) {
            _eventsFlow.emit(RecordingActionEvent(exitProcess = true))
          } else {
            exitAndKillProcess()
          }
        }
      }
    }
  }

  fun onConfirmStopRequested() {
    showStopDialog = true
    refreshUiState()
  }

  fun onClickSwitchCamera() {
    cameraMgr.switchCamera()
  }

  fun onClickRefresh() {
    utils.refresh()
    refreshUiState()
  }

  /**
   * On RecordTab, the recording is prepared first and camera recording starts when the countdown
   * ends. Any other tab only emits the jumpPowerPoint event.
   */
  fun onClickStartRecording() {
    if (selectedTab == RecordingTab.RecordTab) {
      beginRecording()
      startCountdown {
        resumeRecordingNow()
      }
    } else {
      viewModelScope.launch {
        _eventsFlow.emit(RecordingActionEvent(jumpPowerPoint = true))
      }
    }
  }

  /**
   * Clears only the dialog flags set in the given state. hasUploadError stays set until
   * onDialogAction handles it.
   */
  fun onDialogDismissed(uiState: RecordingDialogState) {
    if (uiState.showStopDialog) {
      showStopDialog = false
    }
    if (uiState.showLeaveDialog) {
      showLeaveDialog = false
    }
    if (uiState.showCloseDialog) {
      showCloseDialog = false
    }
    if (uiState.showRetryDialog) {
      showRetryDialog = false
    }
    refreshUiState()
  }

  /**
   * Each flag set in uiState is handled in turn, so one state can trigger several actions.
   * Confirming stop keeps the recording and marks an upload pending. Confirming leave discards the
   * recording. Confirming close drops the pending mark and exits. Retry sends the upload again and
   * marks it pending.
   */
  fun onDialogAction(uiState: RecordingDialogState) {
    if (uiState.showStopDialog) {
      showStopDialog = false
      isDialogPending = true
      stopRecording(true)
    }
    if (uiState.showLeaveDialog) {
      showLeaveDialog = false
      stopRecording(false)
    }
    if (uiState.showCloseDialog) {
      showCloseDialog = false
      isDialogPending = false
      viewModelScope.launch {
        exitAndKillProcess()
      }
    }
    if (uiState.showRetryDialog) {
      showRetryDialog = false
      isDialogPending = true
      recordingUseCase.retryUpload()
    }
    if (uiState.hasUploadError) {
      hasUploadError = false
      errorCode = ""
    }
    refreshUiState()
  }

  /**
   * Reselecting the current tab does nothing. Any other tab is accepted without checking that it
   * is in visibleTabs.
   */
  fun onTabSelected(tab: RecordingTab) {
    if (selectedTab == tab) {
      return
    }
    selectedTab = tab
    refreshUiState()
  }

  /**
   * Any result other than RESULT_OK is ignored. On success, projection starts at once, but screen
   * recording itself starts only when the countdown ends.
   */
  fun onRecordingPermissionResult(resultCode: Int, data: Intent?) {
    if (resultCode == Activity.RESULT_OK) {
      forwardRecordingResult(resultCode, data)
      startCountdown {
        startRecordingNow()
      }
    }
  }

  /**
   * Stops first, so the recording is finished before the exit sequence begins. delayMillis keeps
   * the uploading state visible for that long before cleanup.
   */
  fun onRequestExitAndKillProcess(keep: Boolean, delayMillis: Long = 0L) {
    stopRecording(keep)
    viewModelScope.launch {
      exitAndKillProcess(delayMillis)
    }
  }

  /**
   * PiP hides the toggle button and can show the record button on any tab.
   */
  fun onPipModeChanged(inPipMode: Boolean) {
    ZMLog.d(TAG, "onPIPModeChanged called")
    isInPipMode = inPipMode
    refreshUiState()
  }

  /**
   * Keeps the current recording on teardown, then removes the listeners that initialize added.
   */
  override fun onCleared() {
    stopRecording(true)
    cancelCountdown()
    psCallback.unobserve(recordingCallback)
    cameraMgr.removeListener(cameraListener)
    super.onCleared()
  }

  private fun applyVideoState() {
    if (isVideoEnabled) {
      recordingUseCase.startVideo()
    } else {
      recordingUseCase.stopVideo()
    }
  }

  private fun applyAudioState() {
    if (isAudioEnabled) {
      recordingUseCase.startAudio()
    } else {
      recordingUseCase.stopAudio()
    }
  }

  /**
   * Ignored while a countdown already runs, so the action from the first call is the one that
   * fires.
   */
  private fun startCountdown(doAfterFinish: () -> Unit) {
    if (countdownTimer == null) {
      countdownTimer = StartCountdownTimer(doAfterFinish)
      countdownTimer?.start()
    }
  }

  private fun startRecordingNow() {
    recordingUseCase.startScreenRecording()
    startRecordingTimer()
  }

  private fun resumeRecordingNow() {
    recordingUseCase.startCameraRecording()
    startRecordingTimer()
  }

  /**
   * The exit event goes out first so the UI can react. With a delay, isExitPending shows the
   * uploading state in the meantime. killProcess comes last because nothing after it would run, so
   * cleanup and the native shutdown must come before it.
   */
  private suspend fun exitAndKillProcess(delayMillis: Long = 0L) {
    _eventsFlow.emit(RecordingActionEvent(exitProcess = true))
    if (delayMillis > 0) {
      isExitPending = true
      refreshUiState()
      delay(delayMillis)
      isExitPending = false
    }
    ZClipsServiceImpl.getInstance().zclipsDiContainer.getCleanupHandler().cleanUp()
    psMgr.shutdown()
    utils.killProcess()
  }

  /**
   * The share listener is set before projection starts, so the first frames are forwarded too.
   */
  private fun forwardRecordingResult(resultCode: Int, data: Intent?) {
    recordingUseCase.prepareScreenRecording(isAudioEnabled)
    projectionMgr.setShareListener(shareFrameListener)
    projectionMgr.startProjection(resultCode, data)
  }

  /**
   * Detaching the listener stops frames from being fed to the native share manager after
   * projection stops.
   */
  private fun stopRecording(keep: Boolean) {
    cancelRecordingTimer()
    projectionMgr.stopProjection()
    projectionMgr.setShareListener(null)
    recordingUseCase.finishRecording(keep)
  }

  private fun beginRecording() {
    recordingUseCase.prepareRecording(isVideoEnabled, isAudioEnabled)
    // The camera chosen before the recording existed carries its video.
    cameraMgr.selectedCameraId()?.takeIf { isVideoEnabled }?.let { recordingUseCase.startVideo(it) }
  }

  /**
   * Also reached through ShareFrameListener when the share stream stops.
   */
  fun onRecordingCleanupRequested() {
    recordingUseCase.release()
  }

  private val recordingCallback = PSCallbackListener()
  private val cameraListener = CameraCallback()

  /**
   * Only the upload result is handled. The other callbacks just call the interface defaults.
   */
  private inner class PSCallbackListener : PsEventListener {
    override fun OnIPCDisconnected() {
      super.OnIPCDisconnected()
    }

    override fun OnPTRequestActiveApp() {
      super.OnPTRequestActiveApp()
    }

    override fun OnPTRequestToTerm(termCode: Int) {
      super.OnPTRequestToTerm(termCode)
    }

    override fun OnAllSceneConfigReady() {
      super.OnAllSceneConfigReady()
    }

    // Results for any other recording are ignored. Result 1 navigates to the web-link screen. Any
    // other result clears the pending upload. Result 3 also shows either the retry dialog, for
    // code 2002, or an error carrying the code, and then discards the recording.
    override fun OnAsyncRecordingUploadFinished(recordingId: Int, result: Int, code: Int) {
      if (recordingId != recordingUseCase.recordingId) {
        ZMLog.d(TAG, "OnAsyncRecordingUploadFinished returned, recordingId != recordingUseCase.recordingId")
        return
      }
      if (result == 1) {
        ZMLog.d(TAG, "OnAsyncRecordingUploadFinished called, success")
        utils.onUploadSuccess()
        viewModelScope.launch {
          _eventsFlow.emit(RecordingActionEvent(navigateToTakeWebLinkActivity = true))
        }
      } else {
        isDialogPending = false
        if (result == 3) {
          if (code == 2002) {
            showRetryDialog = true
          } else {
            hasUploadError = true
            errorCode = code.toString()
          }
          stopRecording(false)
        }
        refreshUiState()
      }
    }
  }

  /**
   * A camera switch stops video before the switch and restarts it with the new id when
   * onCameraSelected arrives.
   */
  private inner class CameraCallback : CameraEventListener {
    override fun onCameraOpened() {
      super.onCameraOpened()
    }

    override fun onBeforeSwitchCamera() {
      recordingUseCase.stopVideo()
    }

    /**
     * Losing the camera turns video off, which hides the record, live and more buttons.
     */
    override fun onCameraDisconnected() {
      isVideoEnabled = false
      applyVideoState()
      refreshUiState()
    }

    override fun onCameraSelected(cameraId: String) {
      recordingUseCase.startVideo(cameraId)
    }
  }

  /**
   * Starts at COUNTDOWN_MILLIS with one tick per TICK_MILLIS. With 2999 ms, onTick shows 3, 2, 1.
   * A full 3000 would show 4 on the first tick. doAfterFinish runs before countdownTimer is cleared, so
   * controls stay disabled until the action has started.
   */
  private inner class StartCountdownTimer(private val doAfterFinish: () -> Unit) : CountDownTimer(COUNTDOWN_MILLIS, TICK_MILLIS.toLong()) {
    override fun onFinish() {
      doAfterFinish()
      countdownTimer = null
      countdownText = ""
      refreshUiState()
    }

    /**
     * Integer division plus one rounds up. With 1500 ms left it shows 2; with 999 ms left it shows
     * 1.
     */
    override fun onTick(millisUntilFinished: Long) {
      countdownText = ((millisUntilFinished / 1000) + 1).toString()
      refreshUiState()
    }
  }

  /**
   * Each captured frame is fed to the native share manager without its type argument. Frames are
   * dropped while getShareMgr returns null.
   */
  private inner class ShareFrameListener : ShareEventListener {
    override fun onShareFrame(
      width: Int,
      height: Int,
      timestamp: Int,
      type: Int,
      data: ByteBuffer
    ) {
      psMgr.getShareMgr()?.nativeFeedShareFrameData(width, height, timestamp, data)
    }

    override fun onShareStopped() {
      onRecordingCleanupRequested()
    }

  }

  /**
   * TICK_MILLIS is an Int and is converted to Long where the countdown timer is built.
   */
  companion object {
    private const val TAG = "ZClipsRecordingActivityViewModel"
    const val TICK_MILLIS = 1000
    const val COUNTDOWN_MILLIS = 2999L

    /**
     * Order matters, because tabFlow reports the selected tab as an index into this list.
     */
    val allTabs: List<RecordingTab> = listOf(RecordingTab.ClipTab, RecordingTab.LiveTab, RecordingTab.RecordTab)
    val noLiveTabs: List<RecordingTab> = listOf(RecordingTab.ClipTab, RecordingTab.RecordTab)
  }
}
