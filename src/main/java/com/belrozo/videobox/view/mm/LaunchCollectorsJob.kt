/*
 * Starts three independent coroutines in the caller's scope, each feeding one view-model flow into
 * its own collector: scroll positions, toast message ids and expired-reminder counts. Each invoke
 * starts a fresh set of collectors.
 */
package com.belrozo.videobox.view.mm

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LaunchCollectorsJob(private val fragment: MMRemindersFragment) {

    operator fun invoke(scope: CoroutineScope) {
        scope.launch {
            fragment.viewModel.getScrollPosition().collect(PositionScrollCollector(fragment))
        }
        scope.launch {
            fragment.viewModel.getToastMessage().collect(ToastCollector(fragment))
        }
        scope.launch {
            fragment.viewModel.getExpiredCount().collect(DialogCollector(fragment))
        }
    }
}
