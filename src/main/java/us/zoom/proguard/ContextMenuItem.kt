package us.zoom.proguard

/** An entry of a context menu, ordered by its action code. */
open class ContextMenuItem(val action: Int)
