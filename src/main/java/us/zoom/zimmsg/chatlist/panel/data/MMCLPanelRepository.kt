/*
 * Keeps the current panel option list in memory, starting from four defaults, and a LiveData that
 * fires with Unit after each replacement. Observers then reread the list through loadOptDefs.
 */
package us.zoom.zimmsg.chatlist.panel.data

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import us.zoom.proguard.ChatPanelItem
import us.zoom.videomeetings.R

/** Holds the chat-list panel options and signals each change of them. */
object MMCLPanelRepository {
    private val optListChanged = MutableLiveData<Unit>()

    @Volatile
    private var optDefs: List<MMChatPanelOptDef> = listOf(
        MMChatPanelOptDef(ChatPanelItem(R.string.zm_chat_panel_opt_starred, 1)),
        MMChatPanelOptDef(ChatPanelItem(R.string.zm_chat_panel_opt_reminders, 2)),
        MMChatPanelOptDef(ChatPanelItem(R.string.zm_chat_panel_opt_files, 3)),
        MMChatPanelOptDef(ChatPanelItem(R.string.zm_chat_panel_opt_drafts, 4))
    )

    fun optListChangedLiveData(): LiveData<Unit> = optListChanged

    fun loadOptDefs(): List<MMChatPanelOptDef> = optDefs

    fun setOptDefs(defs: List<MMChatPanelOptDef>) {
        optDefs = defs
        // postValue works from any thread. Several posts made before the main thread runs deliver
        // a single signal. The list is written first, so that signal reads the new list.
        optListChanged.postValue(Unit)
    }
}
