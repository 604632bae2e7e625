/*
 * Smooth-scrolls the fragment's recycler view to each emitted adapter position.
 */
package com.belrozo.videobox.view.mm

import kotlinx.coroutines.flow.FlowCollector

internal class PositionScrollCollector(private val fragment: MMRemindersFragment) : FlowCollector<Int> {

    override suspend fun emit(value: Int) {
        scrollToPosition(value)
    }

    private suspend fun scrollToPosition(position: Int) {
        // Negative values, such as -1, cause no scroll.
        if (position >= 0) {
            fragment.binding.recyclerView.smoothScrollToPosition(position)
        }
    }

}
