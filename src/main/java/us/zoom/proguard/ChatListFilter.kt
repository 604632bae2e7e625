package us.zoom.proguard

import androidx.annotation.StringRes
import us.zoom.videomeetings.R

/** A filter of the chat list, shown in the filter menu under its title; at most one is selected. */
abstract class ChatListFilter {
    private var selected = false

    @StringRes
    abstract fun titleRes(): Int

    fun isSelected(): Boolean = selected

    fun setSelected(selected: Boolean) {
        this.selected = selected
    }
}

class FirstChatListFilter : ChatListFilter() {
    override fun titleRes(): Int = R.string.zm_chat_list_filter_unread
}

class SecondChatListFilter : ChatListFilter() {
    override fun titleRes(): Int = R.string.zm_chat_list_filter_mentions
}

class ThirdChatListFilter : ChatListFilter() {
    override fun titleRes(): Int = R.string.zm_chat_list_filter_chats
}

class FourthChatListFilter : ChatListFilter() {
    override fun titleRes(): Int = R.string.zm_chat_list_filter_channels
}
