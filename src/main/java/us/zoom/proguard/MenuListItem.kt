package us.zoom.proguard

/** A row of a MenuDialog: a label and, when showIcon is set and iconRes is not -1, an icon at its end. */
open class MenuListItem {
    var label: String? = null
    var showIcon: Boolean = false
    var iconRes: Int = -1
    var iconContentDescription: String? = null
}
