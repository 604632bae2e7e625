/*
 * Builds the recording screen's Compose pieces: the scrolling toolbar, the tab strip, the round
 * start button with its countdown, the camera preview view, the pause and finish row, the
 * uploading button, the dialog layer and the exiting curtain. Each piece reads its state through
 * an onGet function when it composes and reports clicks through callbacks, so the screen's state
 * is held by the caller. The toolbar and two dialogs take the Compose composer and a changed word
 * (the toolbar also takes a default bit mask) and register themselves to rerun on restart.
 * ZClipsRecordingDialogLayer picks at most one dialog from its flags and wraps the callbacks, so
 * each button reports a state with one flag set.
 */
package us.zoom.zclips.ui.composeUI

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.LocalLifecycleOwner
import us.zoom.proguard.RecordingDialogState
import us.zoom.proguard.RecordingExitingState
import us.zoom.proguard.RecordingUiState
import us.zoom.proguard.ZClipsRecordingUIState
import us.zoom.videomeetings.R
import us.zoom.zclips.ui.RecordingTab

/** Top bar of the recording screen: seven buttons, each shown by its flag of the toolbar state. */
fun ZClipsRecordingToolbar(
    modifier: Modifier?,
    onGetUIState: () -> RecordingUiState,
    onClickAudioBtn: () -> Unit,
    onClickVEBtn: () -> Unit,
    onClickRecordingBtn: () -> Unit,
    onClickVideoBtn: () -> Unit,
    onClickSwitchCameraBtn: () -> Unit,
    onClickPauseBtn: () -> Unit,
    onClickCancelBtn: () -> Unit,
    composer: Composer,
    changed: Int,
    default: Int,
) {
    // Bits 4 to 256 of default each swap one click handler for an empty action, in parameter
    // order. Bit 1, or a null modifier, gives the plain Modifier. For example, default = 9 uses
    // the plain Modifier and an empty effects action and keeps the other handlers.
    val c = composer.startRestartGroup(-1520353817)
    (toolbarBody as ComposableLambda).invoke(
        if (default and 1 != 0) Modifier else modifier ?: Modifier,
        onGetUIState,
        if (default and 4 != 0) ZClipsRecordingToolbarEmptyAction1 else onClickAudioBtn,
        if (default and 8 != 0) ZClipsRecordingToolbarEmptyAction2 else onClickVEBtn,
        if (default and 16 != 0) ZClipsRecordingToolbarEmptyAction3 else onClickRecordingBtn,
        if (default and 32 != 0) ZClipsRecordingToolbarEmptyAction4 else onClickVideoBtn,
        if (default and 64 != 0) ZClipsRecordingToolbarEmptyAction5 else onClickSwitchCameraBtn,
        if (default and 128 != 0) ZClipsRecordingToolbarEmptyAction6 else onClickPauseBtn,
        if (default and 256 != 0) ZClipsRecordingToolbarEmptyAction7 else onClickCancelBtn,
        c, changed,
    )
    // The restart lambda holds the original, unreplaced arguments and mask, so the defaults are
    // picked again on each rerun.
    c.endRestartGroup()?.updateScope(
        ZClipsRecordingToolbarLambda(
            modifier, onGetUIState, onClickAudioBtn, onClickVEBtn, onClickRecordingBtn, onClickVideoBtn,
            onClickSwitchCameraBtn, onClickPauseBtn, onClickCancelBtn, changed, default,
        )
    )
}

/**
 * The state is read once per composition of the body. The row fills the width and scrolls
 * sideways, so buttons that do not fit stay reachable.
 */
private val toolbarBody: @Composable (
    Modifier, () -> RecordingUiState, () -> Unit, () -> Unit, () -> Unit, () -> Unit, () -> Unit, () -> Unit, () -> Unit,
) -> Unit = { modifier, onGetUIState, audio, ve, recording, video, switchCamera, pause, cancel ->
    val state = onGetUIState()
    Row(
        modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(8.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (state.isCloseButtonVisible) {
            ToolbarButton(stringResource(R.string.zm_clips_close), ZClipsRecordingToolbarCancelButtonAction(cancel))
        }
        // The label shows the current on or off state; the click handler is the same either way.
        if (state.isAudioButtonVisible) {
            ToolbarButton(
                stringResource(if (state.isAudioOn) R.string.zm_clips_audio_on else R.string.zm_clips_audio_off),
                ZClipsRecordingToolbarAudioButtonAction(audio),
            )
        }
        if (state.isVideoButtonVisible) {
            ToolbarButton(
                stringResource(if (state.isVideoOn) R.string.zm_clips_video_on else R.string.zm_clips_video_off),
                ZClipsRecordingToolbarVideoButtonAction(video),
            )
        }
        // Switch camera shows only while both its flag and video are on.
        if (state.isSwitchCameraButtonVisible && state.isVideoOn) {
            ToolbarButton(stringResource(R.string.zm_clips_switch_camera), ZClipsRecordingToolbarSwitchCameraButtonAction(switchCamera))
        }
        // The effects button follows the video settings flag.
        if (state.isVideoSettingsOptionVisible) {
            ToolbarButton(stringResource(R.string.zm_clips_effects), ZClipsRecordingToolbarVEButtonAction(ve))
        }
        // The pause button follows the countdown timer flag and reads resume while
        // recordingButtonState is true.
        if (state.showCountdownTimer) {
            ToolbarButton(
                stringResource(if (state.recordingButtonState) R.string.zm_clips_resume else R.string.zm_clips_pause),
                ZClipsRecordingToolbarPauseButtonAction(pause),
            )
        }
        // The stop button follows the title flag.
        if (state.isTitleVisible) {
            ToolbarButton(stringResource(R.string.zm_clips_stop), ZClipsRecordingToolbarRecordingButtonAction(recording))
        }
    }
}

@Composable
internal fun ToolbarButton(label: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Modifier order matters here: the background and the click area both take in the padding, so
    // the whole grey pill responds to taps. A passed modifier applies outside them.
    Text(
        text = label,
        color = colorResource(R.color.zm_v1_white),
        fontSize = 13.sp,
        maxLines = 1,
        modifier = modifier
            .background(colorResource(R.color.zm_v1_gray_2700), RoundedCornerShape(6.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 6.dp),
    )
}

/** The Clip, Live and Record tabs, as wide as their labels. */
@Composable
fun ZClipsRecordingScrollableTab(
    modifier: Modifier = Modifier,
    onGetUIState: () -> ZClipsRecordingUIState,
    onClickTab: (index: Int, tab: RecordingTab) -> Unit,
) {
    // The content object gets the state getter, a 12 dp value, a 16 sp value and the click
    // callback. It is invoked at once, so it composes inside the custom layout.
    ZClipsRecordingScrollableTabLayout(modifier) {
        ZClipsRecordingScrollableTabContent(onGetUIState, Modifier, 12.dp, 16.sp, onClickTab)()
    }
}

@Composable
fun ZClipsRecordingScrollableTabLayout(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // Measuring and placing the tabs is left to ZClipsRecordingScrollableTabLayoutPolicy.
    Layout(content, modifier, ZClipsRecordingScrollableTabLayoutPolicy)
}

/** The round start button; it shows the countdown while one runs. */
@Composable
fun CountDownRecordingButton(countDownTxt: String, enabled: Boolean, onClick: () -> Unit) {
    // An empty countDownTxt shows the start label at 16 sp; any other text, such as a countdown of
    // "3", shows at 28 sp.
    val accText = stringResource(R.string.zm_clips_start_acc)
    // The size is fixed at 88 dp, and the ring is drawn behind the text in white and red. While
    // enabled is false the button ignores taps.
    Box(
        Modifier
            .size(88.dp)
            .drawBehind(CountDownRecordingButtonRing(colorResource(R.color.zm_v1_white), colorResource(R.color.zm_v1_red_500)))
            .semantics(properties = CountDownRecordingButtonSemantics(accText))
            .clickable(enabled = enabled, onClick = CountDownRecordingButtonClick(onClick)),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = countDownTxt.ifEmpty { stringResource(R.string.zm_clips_start) },
            color = colorResource(R.color.zm_v1_white),
            fontSize = if (countDownTxt.isEmpty()) 16.sp else 28.sp,
        )
    }
}

/** The engine's camera preview. */
@Composable
fun PSCameraView(modifier: Modifier, displayRotation: Int, roundCornerRadius: Float, enableAx: Boolean) {
    val accText = stringResource(R.string.zm_clips_camera_acc)
    // factory runs once, when the view is created, with the corner radius and lifecycle owner.
    // update is applied to that same view after creation and on later recompositions, so a
    // rotation change reaches it. Semantics are added only when enableAx is true.
    AndroidView(
        factory = PSCameraViewFactory(roundCornerRadius, LocalLifecycleOwner.current),
        modifier = if (enableAx) modifier.semantics(properties = PSCameraViewSemantics(accText)) else modifier,
        update = PSCameraViewRotation(displayRotation),
    )
}

/** While recording: pause or resume, and finish with the elapsed time. */
@Composable
fun ZClipsRecordingBottomButton(onGetText: () -> String, isPaused: Boolean, onClickToggle: () -> Unit, onClickFinish: () -> Unit) {
    // isPaused only picks the label; both clicks go straight to the callbacks.
    Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        Button(onClick = onClickToggle) {
            Text(stringResource(if (isPaused) R.string.zm_clips_resume else R.string.zm_clips_pause))
        }
        Button(onClick = onClickFinish, colors = ButtonDefaults.buttonColors(containerColor = colorResource(R.color.zm_v1_red_500))) {
            Text(onGetText(), color = colorResource(R.color.zm_v1_white))
        }
    }
}

/** Shown while the clip uploads. */
@Composable
fun ZClipsRecordingFinishingButton() {
    // Its click does nothing, and its content comes from a shared lambda holder.
    Button(
        onClick = ZClipsRecordingFinishingButtonEmptyAction,
        colors = ButtonDefaults.buttonColors(containerColor = colorResource(R.color.zm_v1_white)),
        content = ZClipsRecordingElementLambdas.finishingButtonContent,
    )
}

fun ZClipsSkipUploadingRecordingDialog(onClickConfirmBtn: () -> Unit, onClickDismissBtn: () -> Unit, composer: Composer, changed: Int) {
    // Restarts rerun the leave dialog with the same two callbacks.
    val c = composer.startRestartGroup(1409261442)
    (skipUploadingBody as ComposableLambda).invoke(onClickConfirmBtn, onClickDismissBtn, c, changed)
    c.endRestartGroup()?.updateScope(SkipUploadingRecordingDialogContent(onClickConfirmBtn, onClickDismissBtn, changed))
}

/**
 * Discard confirms and keep dismisses. A tap outside or back calls a no-op, so the dialog stays
 * until a button is pressed.
 */
private val skipUploadingBody: @Composable (() -> Unit, () -> Unit) -> Unit = { onClickConfirmBtn, onClickDismissBtn ->
    RecordingDialog(
        stringResource(R.string.zm_clips_leave_title),
        stringResource(R.string.zm_clips_discard), SkipUploadingConfirmAction(onClickConfirmBtn),
        stringResource(R.string.zm_clips_keep), SkipUploadingDismissAction(onClickDismissBtn),
        SkipUploadingNoOpAction,
    )
}

fun ZClipsUploadFailDialog(onClickConfirmBtn: () -> Unit, onClickDismissBtn: () -> Unit, composer: Composer, changed: Int) {
    val c = composer.startRestartGroup(-1839606287)
    (uploadFailBody as ComposableLambda).invoke(onClickConfirmBtn, onClickDismissBtn, c, changed)
    c.endRestartGroup()?.updateScope(UploadFailDialogContent(onClickConfirmBtn, onClickDismissBtn, changed))
}

/**
 * Retry confirms and cancel dismisses; as with the leave dialog, a dismiss request does nothing.
 */
private val uploadFailBody: @Composable (() -> Unit, () -> Unit) -> Unit = { onClickConfirmBtn, onClickDismissBtn ->
    RecordingDialog(
        stringResource(R.string.zm_clips_upload_fail_title),
        stringResource(R.string.zm_clips_retry), UploadFailConfirmAction(onClickConfirmBtn),
        stringResource(R.string.zm_clips_cancel), UploadFailDismissAction(onClickDismissBtn),
        UploadFailNoOpAction,
    )
}

@Composable
private fun RecordingDialog(
    title: String,
    confirmText: String,
    onConfirm: () -> Unit,
    dismissText: String?,
    onDismiss: () -> Unit,
    onDismissRequest: () -> Unit,
) {
    // A null dismissText leaves out the dismiss button; onDismissRequest handles taps outside the
    // dialog and back.
    AlertDialog(
        onDismissRequest = onDismissRequest,
        title = { Text(title) },
        confirmButton = { TextButton(onClick = onConfirm) { Text(confirmText) } },
        dismissButton = dismissText?.let { { TextButton(onClick = onDismiss) { Text(it) } } },
    )
}

/** The stop, leave, close, retry and error dialogs; a button reports its dialog's state. */
@Composable
fun ZClipsRecordingDialogLayer(
    modifier: Modifier = Modifier,
    onGetUIState: () -> RecordingDialogState,
    onClickConfirmBtn: (state: RecordingDialogState) -> Unit,
    onClickDismissBtn: (state: RecordingDialogState) -> Unit,
) {
    // The state is read once, and the when takes the first flag set. For example, with
    // showStopDialog and hasUploadError both true, only the stop dialog shows; with no flag set,
    // nothing is drawn.
    val state = onGetUIState()
    when {
        // Upload confirms; cancel and a dismiss request both send the uploadVideo state to
        // onClickDismissBtn.
        state.showStopDialog -> RecordingDialog(
            stringResource(R.string.zm_clips_stop_title),
            stringResource(R.string.zm_clips_upload), ZClipsRecordingDialogConfirmUpload(onClickConfirmBtn),
            stringResource(R.string.zm_clips_cancel), ZClipsRecordingDialogDismissUpload(onClickDismissBtn),
            ZClipsRecordingDialogDismissUpload(onClickDismissBtn),
        )
        // Both buttons send the discardVideo state; only the callback that receives it tells
        // discard from keep.
        state.showLeaveDialog -> ZClipsSkipUploadingRecordingDialog(
            ZClipsRecordingDialogConfirmDiscard(onClickConfirmBtn), ZClipsRecordingDialogDismissDiscard(onClickDismissBtn), currentComposer, 0,
        )
        // Retry and cancel both send the reviseAtText state, told apart only by the callback.
        state.showRetryDialog -> ZClipsUploadFailDialog(
            ZClipsRecordingDialogConfirmRevise(onClickConfirmBtn), ZClipsRecordingDialogDismissRevise(onClickDismissBtn), currentComposer, 0,
        )
        // The title is formatted with errorCode. There is no dismiss button, and a dismiss request
        // sends the confirm callback the same errorOccurs state that OK sends.
        state.hasUploadError -> RecordingDialog(
            stringResource(R.string.zm_clips_error_title, state.errorCode),
            stringResource(R.string.zm_clips_ok), ZClipsRecordingDialogConfirmError(onClickConfirmBtn),
            null, {}, ZClipsRecordingDialogConfirmError(onClickConfirmBtn),
        )
        // Close sends the countdown state to the confirm callback through an inline lambda; cancel
        // and a dismiss request send the same state to the dismiss callback.
        state.showCloseDialog -> RecordingDialog(
            stringResource(R.string.zm_clips_close_title),
            stringResource(R.string.zm_clips_close), { onClickConfirmBtn(RecordingDialogState(countdown = true)) },
            stringResource(R.string.zm_clips_cancel), ZClipsRecordingDialogDismissCountdown(onClickDismissBtn),
            ZClipsRecordingDialogDismissCountdown(onClickDismissBtn),
        )
        // Not a dialog: white uploading text centred in a box that fills the given modifier.
        state.inSavingUploadingFileVisible -> Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(stringResource(R.string.zm_clips_uploading), color = colorResource(R.color.zm_v1_white))
        }
    }
}

/** The curtain that covers the screen while it uploads and exits. */
@Composable
fun ZClipsRecordingExitingLayer(modifier: Modifier = Modifier, onGetUIState: () -> RecordingExitingState) {
    // Draws nothing unless the exiting state reports uploading. When shown, it fills the screen
    // with a dark background behind a white spinner and text.
    if (onGetUIState().isUploading) {
        Column(
            modifier.fillMaxSize().background(colorResource(R.color.zm_v1_black_150)),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            CircularProgressIndicator(color = colorResource(R.color.zm_v1_white))
            Spacer(Modifier.height(12.dp))
            Text(stringResource(R.string.zm_btn_finishing_453189), color = colorResource(R.color.zm_v1_white))
        }
    }
}

@Composable
fun ZClipsRecordingElement(
    onGetDialogState: () -> RecordingDialogState,
    onDialogAction: (RecordingDialogState) -> Unit,
    onDialogDismiss: (RecordingDialogState) -> Unit,
) {
    // The content object is invoked at once, so the dialog layer composes in place with a plain
    // Modifier.
    ZClipsRecordingDialogLayerContent(Modifier, onGetDialogState, onDialogAction, onDialogDismiss)()
}

@Composable
fun ZClipsExitingElement(onGetExitingState: () -> RecordingExitingState) {
    // Invoked at once in the same way, so the curtain composes in place with a plain Modifier.
    ZClipsRecordingExitingLayerContent(Modifier, onGetExitingState)()
}

@Composable
fun PreviewZClipsRecordingBottomButton() {
    ZClipsRecordingBottomButton({ "00:12 Finish" }, false, {}, {})
}

@Composable
fun PreviewZClipsRecordingDialogLayer() {
    // Shows the uploading text, the last branch of the dialog layer.
    ZClipsRecordingDialogLayer(Modifier, { RecordingDialogState(inSavingUploadingFileVisible = true) }, {}, {})
}

@Composable
fun PreviewZClipsRecordingExitingLayer() {
    ZClipsRecordingExitingLayer(Modifier) { RecordingExitingState(isUploading = true) }
}

@Composable
fun PreviewZClipsRecordingFinishingButton() {
    ZClipsRecordingFinishingButton()
}

@Composable
fun PreviewZClipsRecordingScrollableTab() {
    // All tabs, with the first selected; clicks do nothing.
    ZClipsRecordingScrollableTab(Modifier, { ZClipsRecordingUIState(RecordingTab.entries, selectedIndex = 0) }, { _, _ -> })
}
