/*
 * Holds the shared list of polls and guards poll actions. createPoll and vote check permissions
 * and input, log and return on failure, and otherwise hand off to the abstract doCreatePoll and
 * doVote that subclasses implement. Subclasses pass incoming polls to onNewPoll, which merges them
 * into polls by id and notifies listeners.
 */
package app.polls

import base.BaseController
import app.permissions.PermissionsProvider
import app.polls.listener.PollListener
import app.polls.model.Poll
import app.polls.model.PollOption
import observability.Logger

abstract class PollsController (
  private val permissions: PermissionsProvider
): BaseController<PollListener>(), PollsControllerApi {
  private val logger = Logger
  override val polls = ArrayList<Poll>()

  override suspend fun createPoll(
    question: String,
    options: List<String>,
    anonymous: Boolean,
    hideVotes: Boolean
  ) {
    if (!permissions.canCreatePoll()) {
      logger.error("PollsController::createPoll::Not permitted")
      return
    }

    if (question.isBlank()) {
      logger.error("PollsController::createPoll::Question is blank")
      return
    }

    // Fewer than two options is rejected; for example, a single option or an empty list stops
    // here.
    if (options.size < 2) {
      logger.error("PollsController::createPoll::Number of options are less than 2")
      return
    }

    val blankOptions = options.filter { it.isBlank() }
    if (blankOptions.isNotEmpty()) {
      logger.error("PollsController::createPoll::One or more options provided are blank")
      return
    }

    doCreatePoll(question, options, anonymous, hideVotes)
  }

  abstract suspend fun doCreatePoll(
    question: String,
    options: List<String>,
    anonymous: Boolean,
    hideVotes: Boolean
  )

  override fun resubscribe() {
    subscribe()
  }

  fun onNewPoll(poll: Poll, publish: Boolean) {
    if (!permissions.canViewPoll()) {
      logger.warn("PollsController::onNewPoll::not permitted to view poll")
      return
    }

    // The id lookup decides between adding a new poll and updating the stored one.
    polls.firstOrNull { it.id == poll.id }.let {
      if (it == null) {
        polls.add(poll)
        if (publish) {
          notifyListeners { it.onPollAdded(poll) }
          // Listeners receive the live polls list itself, not a snapshot.
          notifyListeners { it.onPollsChanged(polls) }
        }
      } else {
        // Only options are taken from the incoming poll, so the question, flags and creator stay
        // as first stored. Replacing at the same index keeps the list order.
        val updatedPoll = it.copy(options = poll.options)
        val index = polls.indexOf(it)
        polls.removeAt(index)
        polls.add(index, updatedPoll)
        if (publish)
          notifyListeners { it.onPollsChanged(polls) }
      }
    }
  }

  override suspend fun vote(poll: Poll, option: PollOption) {
    if (!permissions.canVote()) {
      logger.error("PollsController::vote::not permitted")
      return
    }

    doVote(poll, option)
  }

  abstract suspend fun doVote(poll: Poll, option: PollOption)
}
