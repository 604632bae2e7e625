/*
 * Orders context menu items by ascending action value, found by subtracting one action from the
 * other.
 */
package com.belrozo.videobox.view.mm

import us.zoom.proguard.ContextMenuItem

internal object ActionComparator : (ContextMenuItem, ContextMenuItem) -> Int {
    override fun invoke(o1: ContextMenuItem, o2: ContextMenuItem): Int = o1.action - o2.action
}
