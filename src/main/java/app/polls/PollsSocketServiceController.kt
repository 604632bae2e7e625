/*
 * Connects the polls controller to the socket service using protobuf messages. One listener
 * decodes a PollEventMessage for both create and update events and merges its poll through
 * onNewPoll. Creating a poll and voting encode request messages and send them under event ids.
 * loadPolls requests the list and merges it without per-poll notifications before sending one
 * onPollsChanged.
 */
package app.polls

import app.permissions.PermissionsProvider
import app.polls.model.Poll
import app.polls.model.PollOption
import app.polls.model.PollOptionVotes
import app.polls.proto.CreatePollRequest
import app.polls.proto.PollEventMessage
import app.polls.proto.PollProto
import app.polls.proto.PollsListProto
import app.polls.proto.VotePollRequest
import observability.Logger
import socketservice.SocketMessageListener
import socketservice.SocketService
import socketservice.SocketEvent.Polls as PollsSocketEvent

class PollsSocketServiceController (
  permissions: PermissionsProvider,
  private val socket: SocketService
): PollsController(permissions) {

  /**
   * This single listener is registered for both events in subscribe and branches on eventId; any
   * other id is ignored.
   */
  private val listener = object : SocketMessageListener {
    override fun onMessage(eventId: Int, topic: String, payload: ByteArray?) {
      // A null payload is logged and dropped before any decoding.
      if (payload == null) {
        Logger.warn("PollsSocketServiceController::socketEvent ${eventId}::received payload is null")
        return
      }

      when (eventId) {
        PollsSocketEvent.CREATE_POLL.id ->  {
          val event = PollEventMessage.ADAPTER.decode(payload)
          // A message without a poll is skipped. Created and updated polls take the same merge,
          // which adds or updates them by id.
          event.poll?.model()?.let { onNewPoll(it, true) }
        }
        PollsSocketEvent.UPDATE_POLL.id -> {
          val event = PollEventMessage.ADAPTER.decode(payload)
          event.poll?.model()?.let { onNewPoll(it, true) }
        }
      }
    }
  }

  override fun subscribe() {
    socket.addMessageListener(PollsSocketEvent.CREATE_POLL.id, listener)
    socket.addMessageListener(PollsSocketEvent.UPDATE_POLL.id, listener)
  }

  override suspend fun doCreatePoll(
    question: String,
    options: List<String>,
    anonymous: Boolean,
    hideVotes: Boolean
  ) {
    val createPollEvent = CreatePollRequest(question = question, options = options, anonymous = anonymous, hideVotes = hideVotes)
    socket.send(PollsSocketEvent.CREATE_POLL.id, CreatePollRequest.ADAPTER.encode(createPollEvent))
  }

  override suspend fun doVote(poll: Poll, option: PollOption) {
    // The option is identified by its position in poll.options, and indexOf gives -1 if the option
    // is absent.
    val votePollEvent = VotePollRequest(pollId = poll.id, optionIndex = poll.options.indexOf(option))
    socket.send(PollsSocketEvent.VOTE_POLL.id, VotePollRequest.ADAPTER.encode(votePollEvent))
  }

  override suspend fun loadPolls() {
    // A thrown exception or a null response ends loading with no changes and no notifications.
    val payload = try {
      socket.request(PollsSocketEvent.GET_POLLS.id, null)
    } catch (e: Exception) {
      return
    } ?: return

    // Any exception in this block, whether from decoding, merging or listeners, is swallowed, so a
    // failed load stays silent.
    try {
      val pollsList = PollsListProto.ADAPTER.decode(payload)
      pollsList.polls.forEach { pollProto ->
        onNewPoll(pollProto.model(), false)
      }
      if (polls.isNotEmpty())
        notifyListeners { it.onPollsChanged(polls) }
    } catch (e: Exception) {
      // Payloads that cannot be decoded are ignored
    }
  }

  // Maps a poll received from the socket service to the public poll model
  private fun PollProto.model(): Poll {
    val pollOptions = ArrayList<PollOption>()
    for (optionProto in options) {
      val votes = ArrayList<PollOptionVotes>()
      // A missing count becomes 0, so null gives 0; a present count is converted with toInt().
      val option = PollOption(optionProto.text, votes, optionProto.count?.toInt() ?: 0)
      for (vote in optionProto.votes) {
        // Voters are identified by userId in this model.
        votes.add(PollOptionVotes(vote.userId, vote.name))
      }
      pollOptions.add(option)
    }
    return Poll(pollId, question, anonymous, hideVotes, createdBy, pollOptions)
  }
}
