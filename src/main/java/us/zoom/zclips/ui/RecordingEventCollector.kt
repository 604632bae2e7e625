/*
 * Performs the page-level side effects for each one-off recording event from the view model. Each
 * flag is checked on its own in a fixed order, so a single event can reset the UI, finish the
 * activity, stop recording and kill the process together.
 */
package us.zoom.zclips.ui

import kotlinx.coroutines.flow.FlowCollector
import us.zoom.module.api.videobox.IZmVideoBoxService
import us.zoom.proguard.ActivityHelper
import us.zoom.proguard.RecordingEvent
import us.zoom.proguard.ServiceLocator

/**
 * 收集并执行录制一次性事件，统一负责页面级副作用。
 */
class RecordingEventCollector(
    private val activity: ZClipsRecordingActivity
) : FlowCollector<RecordingEvent> {
    override suspend fun emit(value: RecordingEvent) {
        if (value.shouldReset()) {
            activity.resetUi()
        }
        if (value.shouldFinish()) {
            activity.finish()
        }
        if (value.shouldSetWindowFlag()) {
            ActivityHelper.setWindowFlag(activity, true)
        }
        if (value.shouldStopRecording()) {
            // The video box service is looked up for each event. If it is absent, its action is
            // skipped, but the view model is still asked to exit.
            val videoBoxService = ServiceLocator.get()
                .get(IZmVideoBoxService::class.java)
            if (videoBoxService != null) {
                videoBoxService.doAction(3, activity)
            }
            activity.mViewModel.onRequestExitAndKillProcess(false)
        }
        if (value.shouldKillProcess()) {
            activity.killProcess()
        }
        if (value.jumpPowerPoint) {
            activity.requestScreenRecording()
        }
        if (value.navigateToTakeWebLinkActivity) {
            activity.finishRecording()
        }
    }
}
