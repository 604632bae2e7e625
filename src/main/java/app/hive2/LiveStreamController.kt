package app.hive2

import kotlinx.coroutines.launch
import livestream.LiveStreamEvent
import observability.Logger
import room.RoomPeerCount
import socketservice.SocketEvent.LiveStream as EventType
import socketservice.SocketMessageListener
import socketservice.SocketService

/**
 * LiveStreamController keeps the live stream state of the room up to date from socket events and
 * starts or stops the live stream on request.
 */
internal class LiveStreamController(
  controllerContainer: MeetingComponents,
  private val socketService: SocketService
) : BaseController(controllerContainer), SessionController {

  private var liveStreamUrl: String? = null
  private var status = LiveStreamStatus.NONE
  private var peerCount = 0
  /**
   * Holds this controller so socket callbacks can write its private state.
   */
  private val listener = SocketEventListener(controllerContainer, this)

  /**
   * Get the live stream state so that callers know the status and where the stream is being
   * broadcast.
   */
  override val config: SessionConfig
    get() = SessionConfig(
        liveStreamUrl, controllerContainer.session.roomName, status, peerCount
    )

  /**
   * Starts the live stream.
   */
  override suspend fun startSession() {
    controllerContainer.mediaEventRegistry.emit(MeetingEvent.Joining)

    try {
      controllerContainer.mediaController.startLiveStream()
    } catch (ex: Exception) {
      controllerContainer.mediaEventRegistry.emit(MeetingEvent.Reconnecting)

      Logger.error("LivestreamController::start::failed", ex)
    }
  }

  /**
   * Stops the live stream.
   */
  override suspend fun endSession() {
    controllerContainer.mediaEventRegistry.emit(MeetingEvent.Connected)

    // If stopping fails, Reconnecting follows the Connected already emitted, and the exception is
    // logged, not rethrown.
    try {
      controllerContainer.mediaController.stopLiveStream()
    } catch (ex: Exception) {
      controllerContainer.mediaEventRegistry.emit(MeetingEvent.Reconnecting)

      Logger.error("LivestreamController::stop::failed", ex)
    }
  }

  /**
   * Requests the current stage peers and stage requests over the socket.
   */
  override suspend fun rejoinRoom() {
    socketService.request(EventType.GET_STAGE_PEERS.id, null)
    socketService.request(EventType.GET_STAGE_REQUESTS.id, null)
  }

  /**
   * Loads the live stream url and marks the live stream as started.
   */
  private fun loadLiveStreamUrl() {
    // Runs in the controller's coroutine scope, so init returns before the url is fetched.
    coroutineScope.launch {
      try {
        liveStreamUrl = controllerContainer.mediaController.fetchLiveStreamUrl()
        status = LiveStreamStatus.STARTED

        controllerContainer.mediaEventRegistry.emit(
            MeetingEvent.Disconnected
        )
      } catch (e: Exception) {
        // On failure the url keeps its previous value and no Disconnected event is emitted.
        status = LiveStreamStatus.NONE

        Logger.error("LivestreamController::loadURL::failed", e)
      }
    }
  }

  override fun init() {
    // subscribe to the live stream socket events.
    socketService.subscribe(EventType.STARTED.id, listener)
    socketService.subscribe(EventType.STOPPED.id, listener)
    socketService.subscribe(EventType.ERRORED.id, listener)
    socketService.subscribe(EventType.ROOM_PEER_COUNT.id, listener)

    loadLiveStreamUrl()
  }

  /**
   * Listens for live stream socket events. When they are received update the internal state of
   * LiveStreamController and emit the matching event.
   */
  class SocketEventListener(
    private val controllerContainer: MeetingComponents,
    private val liveStreamController: LiveStreamController
  ) : SocketMessageListener {
    override fun onMessage(
      eventId: Int,
      message: String,
      payload: ByteArray?
    ) {
      // Every event is dropped on a null payload, even STOPPED and ERRORED, which never read it.
      if (payload == null) {
        Logger.warn("LiveStreamController::socketEvent $eventId::received payload is null")
        return
      }

      // Each branch updates state and yields the event emitted at the end; unknown ids return
      // early, so nothing is emitted.
      val eventTarget = when (eventId) {
        EventType.STARTED.id -> {
          // set status to started
          controllerContainer.mediaEventRegistry.emit(MeetingEvent.Joining)
          liveStreamController.status = LiveStreamStatus.STARTED
          val event = LiveStreamEvent.decoder()
              .decode(payload)
          liveStreamController.liveStreamUrl = event.url()

          MeetingEvent.Disconnected
        }
        EventType.STOPPED.id -> {
          // set status to stopped
          controllerContainer.mediaEventRegistry.emit(MeetingEvent.Connected)
          liveStreamController.status = LiveStreamStatus.STOPPED

          MeetingEvent.Connecting
        }
        EventType.ERRORED.id -> {
          // set status to errored
          liveStreamController.status = LiveStreamStatus.ERRORED

          MeetingEvent.Reconnecting
        }
        EventType.ROOM_PEER_COUNT.id -> {
          val event = RoomPeerCount.decoder()
              .decode(payload)
          liveStreamController.peerCount = event.count()
              .toInt()

          MeetingEvent.ParticipantCount(liveStreamController.peerCount)
        }
        else -> {
          // SOCKET message can't be processed
          return
        }
      }

      // Emitted only after the branch has updated the controller, so listeners see the new status
      // and count.
      controllerContainer.mediaEventRegistry.emit(eventTarget)
    }
  }
}
