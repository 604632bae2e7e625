package us.zoom.zimmsg.chatlist.panel.data

import us.zoom.proguard.ChatPanelItem

/** The definition of a chat-list panel option; one without an item is not shown. */
class MMChatPanelOptDef(val item: ChatPanelItem?)
