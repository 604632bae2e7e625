package us.zoom.zclips.ui

import androidx.compose.runtime.mutableIntStateOf

/** The selected tab of a fixed tab layout; reading it in composition follows its changes. */
class FixedTabLayoutState(initialTab: Int = 0) {
    private val selected = mutableIntStateOf(initialTab)

    fun currentTab(): Int = selected.intValue

    fun selectTab(index: Int) {
        selected.intValue = index
    }
}
