/*
 * A poll holds its options, and each option holds its voters and a vote count.
 */
package app.polls.model

data class Poll(
    val id: String,
    val question: String,
    val anonymous: Boolean,
    val hideVotes: Boolean,
    val createdBy: String,
    val options: List<PollOption>,
)

data class PollOption(val text: String, val votes: List<PollOptionVotes>, val count: Int)

data class PollOptionVotes(val id: String, val name: String)
