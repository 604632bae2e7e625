/*
 * Orders panel items ascending by sortKey, compared with compareValues.
 */
package us.zoom.zimmsg.chatlist.panel.viewmodel

import us.zoom.proguard.ChatPanelItem

class OptComparator : Comparator<ChatPanelItem> {
    override fun compare(a: ChatPanelItem, b: ChatPanelItem): Int = compareValues(a.sortKey(), b.sortKey())
}
