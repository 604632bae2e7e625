/*
 * Connects the polls controller to the room node through the socket client. subscribe registers
 * handlers for single-poll and poll-map events, and each received poll goes through onNewPoll with
 * publishing on. Creating a poll and voting send JSON objects under room methods. loadPolls
 * requests the full map and merges it without per-poll notifications, then sends one
 * onPollsChanged if any polls are held.
 */
package app.polls

import app.permissions.PermissionsProvider
import app.polls.model.Poll
import app.polls.model.PollOption
import app.polls.model.PollOptionVotes
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import meeting.signaling.RoomMethod
import meeting.signaling.WebSocketEvent
import socket.SocketClient
import socket.SocketEventHandler
import events.InboundEvent
import socket.inbound.payload.PollModel
import socket.inbound.payload.PollPayloadModel
import socket.inbound.payload.PollsMapModel

class PollsRoomNodeController (
  permissions: PermissionsProvider,
  private val socket: SocketClient
): PollsController(permissions) {

  override fun subscribe() {
    socket.addEventHandler(WebSocketEvent.WEB_SOCKET_ON_POLL, object: SocketEventHandler {
      override suspend fun handle(event: InboundEvent) {
        // The cast assumes this event always carries a PollPayloadModel; any other payload type
        // throws ClassCastException.
        val payload = event.payload as PollPayloadModel
        onNewPoll(payload.poll.model(), true)
      }
    })

    socket.addEventHandler(WebSocketEvent.WEB_SOCKET_ON_POLLS, object: SocketEventHandler {
      override suspend fun handle(event: InboundEvent) {
        val payload = event.payload as PollsMapModel
        // Each map entry is merged and published separately, so a map of three polls can raise up
        // to six notifications.
        payload.polls.forEach {
          onNewPoll(it.value.model(), true)
        }
      }
    })
  }

  override fun resubscribe() {
    subscribe()
  }

  override suspend fun doCreatePoll(
    question: String,
    options: List<String>,
    anonymous: Boolean,
    hideVotes: Boolean
  ) {
    val data = HashMap<String, JsonElement>()
    data["question"] = JsonPrimitive(question)
    data["options"] = JsonArray(options.map { JsonPrimitive(it) })
    data["anonymous"] = JsonPrimitive(anonymous)
    data["hideVotes"] = JsonPrimitive(hideVotes)
    socket.send(RoomMethod.NEW_POLL, JsonObject(data))
  }

  override suspend fun doVote(poll: Poll, option: PollOption) {
    val data = HashMap<String, JsonElement>()
    // The vote is sent as the option's position in poll.options. indexOf gives -1 when the option
    // is not in that list, and that value is sent as it is.
    data["index"] = JsonPrimitive(poll.options.indexOf(option))
    data["pollId"] = JsonPrimitive(poll.id)
    socket.send(RoomMethod.VOTE_POLL, JsonObject(data))
  }

  override suspend fun loadPolls() {
    val pollsMapModel = socket.sendMessageParsed<PollsMapModel>(RoomMethod.GET_POLLS, null)
    pollsMapModel.polls.values.forEach {
      // Passing false holds back notifications so that a single onPollsChanged follows the whole
      // batch.
      onNewPoll(it.model(), false)
    }
    if (polls.isNotEmpty())
      notifyListeners { it.onPollsChanged(polls) }
  }

  // Maps a poll received from the room node to the public poll model
  private fun PollModel.model(): Poll {
    val pollOptions = ArrayList<PollOption>()
    for (optionModel in options) {
      val votes = ArrayList<PollOptionVotes>()
      // The option gets the votes list before the list is filled, and later additions to that same
      // list show up in the option.
      val option = PollOption(optionModel.text, votes, optionModel.count)
      for (vote in optionModel.votes) {
        votes.add(PollOptionVotes(vote.id, vote.name))
      }
      pollOptions.add(option)
    }
    return Poll(id, question, anonymous, hideVotes, createdBy, pollOptions)
  }
}
