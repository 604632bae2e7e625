package listeners

import app.polls.model.Poll

/** Hears each poll that is added or changed, as [onPoll]; does nothing unless overridden. */
interface PollListener : app.polls.listener.PollListener {
    fun onPoll(poll: Poll) {}

    override fun onPollAdded(poll: Poll) = onPoll(poll)
}
