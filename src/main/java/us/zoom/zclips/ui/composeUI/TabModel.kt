package us.zoom.zclips.ui.composeUI

/**
 * model for tab and click event
 */
data class TabModel(
    val name: String = "",
	val onClick: (index: Int) -> Unit = {}
)
