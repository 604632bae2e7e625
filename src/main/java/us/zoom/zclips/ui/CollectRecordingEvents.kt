/*
 * Suspends while collecting the view model's event flow, passing each event to
 * RecordingEventCollector.
 */
package us.zoom.zclips.ui

internal suspend fun ZClipsRecordingActivity.collectRecordingEvents() {
    mViewModel.eventsFlow.collect(RecordingEventCollector(this))
}
