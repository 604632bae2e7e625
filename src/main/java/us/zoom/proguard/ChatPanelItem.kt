package us.zoom.proguard

import androidx.annotation.StringRes

/** An option of the chat-list panel, shown under its title in the order of its sort key. */
open class ChatPanelItem(@StringRes val titleRes: Int, private val sortKey: Int?) {
    fun sortKey(): Int? = sortKey
}
