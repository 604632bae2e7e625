package dyte.uikit

import app.polls.PollsController
import app.polls.listener.PollListener
import core.Meeting
import listeners.ChatListener

/** Hears the meeting's polls as its poll controller adds and changes them. */
internal fun Meeting.addPollListener(listener: PollListener) {
    (getPollManager() as? PollsController)?.addListener(listener)
}

/** Hears the meeting's chat; the meeting holds no chat controller yet, so nothing is heard. */
internal fun Meeting.addChatListener(listener: ChatListener) {}
