package app.hive2

import app.base.ControllerListener
import app.join.JoinRoomModel
import app.media.IHive
import app.meeting.MeetingListener
import app.participant.Participant
import app.participant.ParticipantFlags
import app.participant.PresetInfo
import app.proto.PeerJoinBroadcast
import app.proto.media.ProducerToggle
import app.room.MeetingState
import app.socket.EventData
import app.state.ConsumerEvent
import app.state.HiveConsumer
import app.state.HiveTransport
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import observability.Logger

class HiveController(
    private val controllerContainer: ControllerContainer,
    private val logger: Logger,
    private val scope: CoroutineScope
) {

    // The media layer is expected to be the hive implementation here.
    private val hive: IHive by lazy { controllerContainer.mediaUtils as IHive }

    private var roomJoined = false
    private var localPeerId: String? = null

    private fun emitEventCallback(event: EventData, payload: HashMap<String, Any>): (MeetingListener) -> Unit = { listener ->
        listener.onEvent(event.name, payload)
    }

    private fun attachListenerCallback(joinRoomModel: JoinRoomModel): (ControllerListener) -> Unit = { listener ->
        listener.onJoinRoom(joinRoomModel)
    }

    private val emptyControllerListener = object : ControllerListener {}

    fun getControllerContainer(): ControllerContainer {
        return controllerContainer
    }

    private fun launchCallback(callback: () -> Unit) {
        scope.launch {
            callback()
        }
    }

    private fun handleHiveInternalEvents(events: Flow<ConsumerEvent>) {
        scope.launch {
            events.collect(TransportEventCollector())
        }
    }

    private fun onPeerJoinedBroadcast(payload: ByteArray?) {
        scope.launch {
            logger.log("HiveDebug: Peer Joined Broadcast")
            // Broadcasts that arrive before the room is joined are dropped, not queued.
            if (!roomJoined) {
                return@launch
            }
            try {
                // A null payload throws here and, like a decode failure, is caught below and only
                // logged. A broadcast without a participant is ignored.
                val peer = PeerJoinBroadcast.ADAPTER.decode(payload!!).participant ?: return@launch
                logger.log("HiveController: Got peer joined with Id: ${peer.peerId}")
                // The local peer's own join broadcast is skipped, so it is never added as a remote
                // participant.
                if (localPeerId == peer.peerId) {
                    return@launch
                }
                // Remote peers start with audio off, default flags and an empty preset. A missing
                // display name becomes an empty string.
                val participant = Participant(
                    id = peer.peerId,
                    name = peer.displayName ?: "",
                    userId = peer.userId,
                    audioEnabled = false,
                    flags = ParticipantFlags(),
                    presetInfo = PresetInfo("", "")
                )
                // The participant is added before the grid refresh so that the refresh can include
                // it.
                getControllerContainer().participantController.addParticipant(participant)
                getControllerContainer().participantController.refreshGridParticipantsHive()
            } catch (e: Exception) {
                logger.log("HiveController: Error in peer joined broadcast")
            }
        }
    }

    private fun onPeerLeaveBroadcast(peerId: String) {
        scope.launch {
            hive.onPeerLeft(peerId)
        }
    }

    private fun onPeerProducerCloseBroadcast(producerId: String?) {
        scope.launch {
            // A null producer id closes nothing.
            if (producerId == null) {
                return@launch
            }
            hive.closeConsumer(producerId, null)
        }
    }

    private fun disableSelfAudio() {
        scope.launch {
            getControllerContainer().selfController.disableAudio()
        }
    }

    private fun disableSelfVideo() {
        scope.launch {
            getControllerContainer().selfController.disableVideo()
        }
    }

    private fun toggleConsumer(toggle: ProducerToggle, consumer: HiveConsumer) {
        scope.launch {
            // The consumer changes state before hive is told, for both pause and resume.
            if (!toggle.paused) {
                consumer.resume()
                hive.onConsumerResumed(consumer.id)
            } else {
                consumer.pause()
                hive.onConsumerPaused(consumer.id)
            }
        }
    }

    private object WaitingStateLambda {
        operator fun invoke(it: MeetingListener) {
            it.setMeetingState(MeetingState.WAITING)
        }
    }

    private inner class TransportEventCollector: FlowCollector<ConsumerEvent> {
        override suspend fun emit(value: ConsumerEvent) {
            // Only "reconnect_transport" is acted on. Other event types pass through with no
            // effect.
            when(value.type) {
                "reconnect_transport" -> {
                    val transport = value.data as HiveTransport
                    // A failed reconnect is only logged, and collection goes on with the next
                    // event.
                    try {
                        reconnectTransport(transport)
                        logger.log("HiveController: Transport reconnected ${transport.id}")
                    } catch (e: Exception) {
                        logger.log("HiveController: Error on reconnecting transports: $e")
                    }
                }
            }
        }
    }

    private suspend fun reconnectTransport(transport: HiveTransport) {
    }
}
