/*
 * Poll callbacks; each defaults to a no-op, so implementers override either.
 */
package app.polls.listener

import app.polls.model.Poll

interface PollListener {
    fun onPollAdded(poll: Poll) {}

    fun onPollsChanged(polls: List<Poll>) {}
}
