/*
 * Builds the recording screen's root Surface and stacks three layers in it, in order: the main
 * screen, the dialog element and the exiting element. Each layer collects its own view-model flow,
 * bound to the activity's lifecycle, and gets that state through a lambda, so the value is read
 * only when it is used.
 */
package us.zoom.zclips.ui

import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.res.colorResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import us.zoom.videomeetings.R
import us.zoom.zclips.ui.composeUI.ZClipsExitingElement
import us.zoom.zclips.ui.composeUI.ZClipsRecordingElement

/**
 * 录制界面根 Surface，负责承载主屏与录制相关弹窗/退出态。
 */
class ZClipsRecordingSurface(
    private val activity: ZClipsRecordingActivity
) {
    @Composable
    operator fun invoke() {
        Surface(color = colorResource(R.color.zm_v1_black_150)) {
            val mainUIState by activity.mViewModel.controlsFlow.collectAsStateWithLifecycle(lifecycle = activity.lifecycle)
            activity.MainScreen(onGetUIState = { mainUIState })

            val dialogUIState by activity.mViewModel.dialogFlow.collectAsStateWithLifecycle(lifecycle = activity.lifecycle)
            // Dialog actions go to the view model first. Only after that, if the action's
            // showLeaveDialog is set, is the screen left through LeaveScreenAction.
            ZClipsRecordingElement(
                onGetDialogState = { dialogUIState },
                onDialogAction = {
                    activity.mViewModel.onDialogAction(it)
                    // Discarding in the leave dialog leaves the screen.
                    if (it.showLeaveDialog) LeaveScreenAction(activity)()
                },
                onDialogDismiss = { activity.mViewModel.onDialogDismissed(it) }
            )

            val exitingUIState by activity.mViewModel.exitFlow.collectAsStateWithLifecycle(lifecycle = activity.lifecycle)
            ZClipsExitingElement(onGetExitingState = { exitingUIState })
        }
    }
}
