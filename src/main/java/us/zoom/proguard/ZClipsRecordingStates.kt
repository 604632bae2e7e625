package us.zoom.proguard

import us.zoom.zclips.ui.RecordingTab

/** Visibility and enabled flags of the recording screen's main controls. */
data class RecordingControlsState(
    val isStartButtonVisible: Boolean = false,
    val isToggleButtonVisible: Boolean = false,
    val isRecordButtonVisible: Boolean = false,
    val isLiveButtonVisible: Boolean = false,
    val isStartEnabled: Boolean = false,
    val isStopButtonVisible: Boolean = false,
    val isUploadSpinnerVisible: Boolean = false,
    val isStartSpinnerVisible: Boolean = false,
)

/** The main screen's state is the controls state. */
typealias RecordingMainState = RecordingControlsState

/** Toolbar state of the recording screen. */
data class RecordingUiState(
    val isSidePanelButtonVisible: Boolean = false,
    val isSwitchCameraButtonVisible: Boolean = false,
    val isSettingButtonVisible: Boolean = false,
    val isVideoButtonVisible: Boolean = false,
    val isAudioButtonVisible: Boolean = false,
    val isTitleVisible: Boolean = false,
    val showCountdownTimer: Boolean = false,
    val isCloseButtonVisible: Boolean = false,
    val isViewFailedUploadButtonVisible: Boolean = false,
    val isRefreshButtonVisible: Boolean = false,
    val isManageUploadButtonVisible: Boolean = false,
    val isMoreButtonVisible: Boolean = false,
    val isWebLinkButtonVisible: Boolean = false,
    val isVideoSettingsOptionVisible: Boolean = false,
    val isAudioOn: Boolean = false,
    val isVideoOn: Boolean = false,
    val recordingButtonState: Boolean = false,
    val isCameraFacing: Boolean = false,
    val timerText: String = "",
)

/** The toolbar state under the names the previews use: audio on, audio button, effects button, countdown. */
fun RecordingUiState(
    isDisplayEffectCombine: Boolean = false,
    isEnableDefaultAudio: Boolean = false,
    isEnableCloseAudio: Boolean = false,
    countDownText: String = "",
) = RecordingUiState(
    isVideoSettingsOptionVisible = isDisplayEffectCombine,
    isAudioOn = isEnableDefaultAudio,
    isAudioButtonVisible = isEnableCloseAudio,
    timerText = countDownText,
)

/** The recording tabs and the selected one. */
data class ZClipsRecordingUIState(val tabs: List<RecordingTab>, val selectedIndex: Int)

/** Which dialog shows. The dialog layer reports a button through the flag of its dialog. */
data class RecordingDialogState(
    val showStopDialog: Boolean = false,
    val showLeaveDialog: Boolean = false,
    val showCloseDialog: Boolean = false,
    val showRetryDialog: Boolean = false,
    val hasUploadError: Boolean = false,
    val errorCode: String = "",
    val inSavingUploadingFileVisible: Boolean = false,
)

/**
 * The dialog state under the dialog layer's names: the upload dialog is the stop dialog, discarding
 * is leaving, the revise dialog is the retry dialog, an error is the upload error, and the
 * countdown dialog asks to close.
 */
fun RecordingDialogState(
    discardVideo: Boolean = false,
    uploadVideo: Boolean = false,
    reviseAtText: Boolean = false,
    errorOccurs: Boolean = false,
    countdown: Boolean = false,
) = RecordingDialogState(
    showStopDialog = uploadVideo,
    showLeaveDialog = discardVideo,
    showCloseDialog = countdown,
    showRetryDialog = reviseAtText,
    hasUploadError = errorOccurs,
)

/** The exit curtain shows while the screen uploads and exits. */
data class RecordingExitingState(val isUploading: Boolean = false)

/** One-shot events of the recording screen. */
data class RecordingActionEvent(
    val navigateBackToHome: Boolean = false,
    val navigateToTakeVisibleForMeActivity: Boolean = false,
    val exitProcess: Boolean = false,
    val jumpPowerPoint: Boolean = false,
    val navigateToTakeWebLinkActivity: Boolean = false,
) {
    fun shouldReset(): Boolean = navigateBackToHome
    fun shouldFinish(): Boolean = navigateBackToHome
    fun shouldSetWindowFlag(): Boolean = navigateToTakeVisibleForMeActivity
    fun shouldStopRecording(): Boolean = navigateToTakeVisibleForMeActivity
    fun shouldKillProcess(): Boolean = exitProcess
}

typealias RecordingEvent = RecordingActionEvent

/** A clip and its comments. */
class ZClipsVideo(val title: String, val comments: List<ChatMessage> = emptyList())

/** A comment on a clip, with its replies. */
data class ChatMessage(
    val id: String,
    val text: String,
    val name: String = "",
    val avatarPath: String = "",
    val time: Long = 0L,
    val replies: List<ChatMessage> = emptyList(),
)
