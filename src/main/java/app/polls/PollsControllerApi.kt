package app.polls

import app.polls.model.Poll
import app.polls.model.PollOption

/** The meeting's polls: the list kept in sync with the server, creating a poll and voting. */
interface PollsControllerApi {
    val polls: List<Poll>

    suspend fun createPoll(question: String, options: List<String>, anonymous: Boolean, hideVotes: Boolean)

    suspend fun vote(poll: Poll, option: PollOption)

    fun resubscribe()

    fun subscribe()

    suspend fun loadPolls()
}
