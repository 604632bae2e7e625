/*
 * Keeps the webinar stage state of the local participant and of remote peers in step with the
 * room's socket signaling. Outgoing actions such as requesting, joining, leaving, accepting or
 * rejecting are sent through the socket client. Incoming events arrive through handlers installed
 * in registerSocketListeners, which look up the affected participant, update its stage state and
 * the shared requested-peers list, and then notify stage listeners. Events about the local
 * participant also notify the self controller's listeners. The requested-peers list is rebuilt on
 * each join-room reply and changed in place by the request, accept, reject, withdraw, leave and
 * peer-joined handlers.
 */
package stage

import app.join.JoinRoomModel
import app.room.host.HostController
import app.participant.AccessState
import app.participant.Participant
import app.participant.SelfParticipant
import app.participant.fromPeerUser
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import app.settings.ParticipantSettings
import observability.Logger
import socket.SocketClient
import socket.SocketEventHandler
import app.hive2.ParticipantController
import app.hive2.SelfController
import app.hive2.StageStatus
import meeting.signaling.RoomMethod
import meeting.signaling.WebSocketEvent
import events.InboundEvent
import payloads.PeerUserEvent as WebSocketMeetingPeerUser
import payloads.ParticipantInfoStatus
import payloads.PeerLeftEvent as WebSocketPeerLeftModel
import payloads.WebSocketWebinarRequestToJoinPeerAdded
import payloads.WebSocketWebinarStagePeer

/**
 * Stage controller for webinar rooms. It reads participants from the participant controller and
 * gates moderator actions on the webinar permission in the participant settings.
 */
internal class StageRoomNodeController(
    private val self: SelfParticipant,
    private val participantController: ParticipantController,
    private val hostController: HostController,
    private val selfController: SelfController,
    private val permissions: ParticipantSettings,
    private val socketController: SocketClient,
    scope: CoroutineScope
) : StageController(self, scope) {

    /**
     * Joined participants followed by active participants, copied into a new list on each read, so
     * later changes to either source do not alter a list already returned.
     */
    override val stagePeers: List<Participant>
        get() = participantController.joinedParticipants.toList() + participantController.activeParticipantsState.participants.toList()

    override fun onWebSocketJoinRoom(webSocketJoinRoomModel: JoinRoomModel) {
        // The superclass runs first, and only then is the requested list cleared and refilled, so
        // any previous requests are replaced by the reply's contents.
        super.onWebSocketJoinRoom(webSocketJoinRoomModel)
        requestedPeers().clear()
        requestedPeers().addAll(
            // The peers whose stage status in the join reply is a request, matched by peer id.
            webSocketJoinRoomModel.peers.filter { it.stageStatus == ParticipantInfoStatus.REQUESTED_TO_JOIN_STAGE }.mapNotNull { webSocketMeetingParticipant ->
                participantController.joinedParticipants.firstOrNull { it.id == webSocketMeetingParticipant.id }?.apply {
                    state = StageStatus.REQUESTED_TO_JOIN_STAGE
                }
            }
        )
        notifyListeners {
            onStageRequestsChanged(requestedPeers())
        }
    }

    override suspend fun removePeerFromStage(peerId: String) {
        // Only the request is sent here and no local state changes; the peer's state changes in
        // the PEER_REMOVED_FROM_STAGE handler if that event arrives.
        socketController.sendRequest(
            RoomMethod.REMOVE_PEER_FROM_STAGE, buildJsonObject {
                put("id", JsonPrimitive(peerId))
                put("type", JsonPrimitive("REQUESTED_BY_MODERATOR"))
            }
        )
    }

    override suspend fun acceptAllRequests() {
        // Without the webinar permission the call is logged and throws, so no request is sent.
        if (!permissions.webinarPermissions().isAllowed) {
            Logger.log("DyteWebinar::unauthorized_acceptRequest")
            throw UnsupportedOperationException("not allowed to accept webinar requests")
        }
        socketController.sendRequest(
            RoomMethod.ACCEPT_PRESENTING_REQUEST, buildJsonArray {
                // The array has one object per requested peer, keyed by userId; with two requested
                // peers u1 and u2 it is [{"id":"u1"},{"id":"u2"}], and with none an empty array is
                // still sent.
                requestedPeers().forEach { peer ->
                    addJsonObject {
                        put("id", JsonPrimitive(peer.userId))
                    }
                }
            }
        )
    }

    override suspend fun requestAccess() {
        // The request is sent before the state changes, so if sending throws, the local state
        // stays as it was and no listener is notified.
        socketController.sendPrimitiveRequest(
            RoomMethod.REQUEST_TO_JOIN_STAGE,
            JsonPrimitive("REQUEST_TO_PRESENT")
        )
        self.state = StageStatus.REQUESTED_TO_JOIN_STAGE
        notifyListeners {
            onStageStatusChanged(self.stageStatus)
        }
        selfController.notifyListeners {
            it.onMeetingStageStatusChanged(self.stageStatus)
        }
    }

    override fun registerSocketListeners() {
        socketController.registerHandler(WebSocketEvent.WEB_SOCKET_REQUEST_TO_JOIN_STAGE_PEER_ADDED, object :
            SocketEventHandler {
            override suspend fun handle(event: InboundEvent) {
                // Peers are matched by userId among joined participants, and an unknown peer ends
                // the handler with no change. The cast requires the payload to be this event's
                // type.
                val peer =
                    participantController.joinedParticipants.firstOrNull {
                        it.userId == (event.payload as WebSocketWebinarRequestToJoinPeerAdded).peerId
                    } ?: return@handle

                peer.state = StageStatus.REQUESTED_TO_JOIN_STAGE
                // The peer is added without a duplicate check, so the same participant can appear
                // twice if this event repeats.
                requestedPeers().add(peer)
                notifyListeners {
                    onPeerAdded(peer)
                }
                notifyListeners {
                    onStageRequestsChanged(requestedPeers())
                }
                participantController.notifyEventListenersOfSelf()
            }
        })
        socketController.registerHandler(WebSocketEvent.WEB_SOCKET_REQUEST_TO_JOIN_STAGE_PEER_WITHDRAWN,
            object : SocketEventHandler {
                override suspend fun handle(event: InboundEvent) {
                    // The peer is marked off stage and removed from the requests;
                    // onStageRequestsChanged fires even when the peer was not in the list.
                    val peer =
                        participantController.joinedParticipants.firstOrNull {
                            it.userId == (event.payload as WebSocketWebinarStagePeer).peerId
                        } ?: return


                    peer.state = StageStatus.OFF_STAGE
                    requestedPeers().remove(peer)
                    notifyListeners {
                        onPeerWithdrawn(peer)
                    }
                    notifyListeners {
                        onStageRequestsChanged(requestedPeers())
                    }
                    participantController.notifyEventListenersOfSelf()
                }
            })

        socketController.registerHandler(WebSocketEvent.WEB_SOCKET_PEER_STARTED_PRESENTING,
            object : SocketEventHandler {
                override suspend fun handle(event: InboundEvent) {
                    // Only the peer's state changes; the requested list is left as it is.
                    val peer =
                        participantController.joinedParticipants.firstOrNull {
                            it.userId == (event.payload as WebSocketWebinarStagePeer).peerId
                        } ?: return
                    peer.state = StageStatus.ON_STAGE
                    notifyListeners {
                        onPeerUpdated(peer)
                    }
                    participantController.notifyEventListenersOfSelf()
                }
            })

        socketController.registerHandler(WebSocketEvent.WEB_SOCKET_PEER_STOPPED_PRESENTING,
            object : SocketEventHandler {
                override suspend fun handle(event: InboundEvent) {
                    val peer =
                        participantController.joinedParticipants.firstOrNull {
                            it.userId == (event.payload as WebSocketWebinarStagePeer).peerId
                        } ?: return
                    // An unpinned peer no longer presenting is compared by userId; if the pinned
                    // peer is this one it is unpinned before its state changes.
                    if (participantController.pinnedParticipant?.userId == peer.userId)
                        participantController.onPinPeer(null)
                    peer.state = StageStatus.OFF_STAGE
                    notifyListeners {
                        onPeerStoppedPresenting(peer)
                    }
                    participantController.notifyEventListenersOfSelf()
                }
            })

        socketController.registerHandler(WebSocketEvent.WEB_SOCKET_PEER_REJECTED_TO_JOIN_STAGE,
            object : SocketEventHandler {
                override suspend fun handle(event: InboundEvent) {

                    // A rejected request follows the same steps as a withdrawal, reporting
                    // onRequestRejected instead of onPeerWithdrawn.
                    val peer =
                        participantController.joinedParticipants.firstOrNull {
                            it.userId == (event.payload as WebSocketWebinarStagePeer).peerId
                        } ?: return
                    peer.state = StageStatus.OFF_STAGE
                    requestedPeers().remove(peer)
                    notifyListeners {
                        onRequestRejected(peer)
                    }
                    notifyListeners {
                        onStageRequestsChanged(requestedPeers())
                    }

                    participantController.notifyEventListenersOfSelf()
                }
            })

        socketController.registerHandler(WebSocketEvent.WEB_SOCKET_PEER_REMOVED_FROM_STAGE,
            object : SocketEventHandler {
                override suspend fun handle(event: InboundEvent) {
                    val peer =
                        participantController.joinedParticipants.firstOrNull {
                            it.userId == (event.payload as WebSocketWebinarStagePeer).peerId
                        } ?: return
                    // The peer is marked off stage and unpinned if pinned, but the requested list
                    // is not touched.
                    peer.state = StageStatus.OFF_STAGE
                    if (participantController.pinnedParticipant?.userId == peer.userId)
                        participantController.onPinPeer(null)

                    notifyListeners {
                        onPeerRemoved(peer)
                    }
                    participantController.notifyEventListenersOfSelf()
                }
            })

        socketController.registerHandler(WebSocketEvent.WEB_SOCKET_PEER_ADDED_TO_STAGE, object :
            SocketEventHandler {
            override suspend fun handle(event: InboundEvent) {
                val peer =
                    participantController.joinedParticipants.firstOrNull {
                        it.userId == (event.payload as WebSocketWebinarStagePeer).peerId
                    } ?: return

                peer.state = StageStatus.ACCEPTED_TO_JOIN_STAGE
                // remove returns whether the peer was listed, so onStageRequestsChanged fires only
                // when the list changed. If the peer was never requested, only onPeerUpdated is
                // sent.
                val removed = requestedPeers().remove(peer)
                notifyListeners {
                    onPeerUpdated(peer)
                }
                if (removed) {
                    notifyListeners {
                        onStageRequestsChanged(requestedPeers())
                    }
                }
                participantController.notifyEventListenersOfSelf()
            }
        })

        socketController.registerHandler(WebSocketEvent.WEB_SOCKET_REQUEST_TO_JOIN_STAGE_REJECTED,
            object : SocketEventHandler {
                override suspend fun handle(event: InboundEvent) {
                    // The local participant's own request was rejected. Its state is set first so
                    // both listener sets read the new stageStatus.
                    self.state = StageStatus.REJECTED_TO_JOIN_STAGE
                    notifyListeners {
                        onStageStatusChanged(self.stageStatus)
                    }
                    selfController.notifyListeners {
                        it.onMeetingStageStatusChanged(self.stageStatus)
                    }
                }
            })

        socketController.registerHandler(WebSocketEvent.WEB_SOCKET_PEER_LEFT, object : SocketEventHandler {
            override suspend fun handle(event: InboundEvent) {
                // Only the requested list is searched, by userId, so a departing peer that had no
                // pending request causes no notification here.
                val payload = event.payload as WebSocketPeerLeftModel
                val removeIndex = requestedPeers().indexOfFirst { it.userId == payload.peerId }
                if (removeIndex != -1) {
                    // The peer is removed by index before listeners are notified, so
                    // onStageRequestsChanged already sees the shorter list.
                    val peer = requestedPeers().removeAt(removeIndex)
                    notifyListeners {
                        onPeerLeft(peer)
                    }
                    notifyListeners {
                        onStageRequestsChanged(requestedPeers())
                    }
                }
            }
        })
        socketController.registerHandler(WebSocketEvent.WEB_SOCKET_REQUEST_TO_JOIN_STAGE_ACCEPTED,
            object : SocketEventHandler {
                override suspend fun handle(event: InboundEvent) {
                    // Acceptance updates the local state and notifies, but it does not start
                    // presenting; that happens through join.
                    self.state = StageStatus.ACCEPTED_TO_JOIN_STAGE
                    notifyListeners {
                        onStageStatusChanged(self.stageStatus)
                    }
                    selfController.notifyListeners {
                        it.onMeetingStageStatusChanged(self.stageStatus)
                    }
                    notifyListeners {
                        onRequestAccepted()
                    }
                }
            })
        socketController.registerHandler(WebSocketEvent.WEB_SOCKET_STARTED_PRESENTING, object : SocketEventHandler {
            override suspend fun handle(event: InboundEvent) {
                // The local participant is now presenting; both listener sets are told the new
                // status.
                self.state = StageStatus.ON_STAGE
                notifyListeners {
                    onStageStatusChanged(self.stageStatus)
                }
                selfController.notifyListeners {
                    it.onMeetingStageStatusChanged(self.stageStatus)
                }
            }
        })
        socketController.registerHandler(WebSocketEvent.WEB_SOCKET_REMOVED_FROM_STAGE, object : SocketEventHandler {
            override suspend fun handle(event: InboundEvent) {
                // Being removed by the room turns off the local video and audio before any
                // listener hears about the change, and then onStageLeft is reported.
                self.state = StageStatus.OFF_STAGE
                self.disableVideo()
                self.disableAudio()
                notifyListeners {
                    onStageStatusChanged(self.stageStatus)
                }
                selfController.notifyListeners {
                    it.onMeetingStageStatusChanged(self.stageStatus)
                }
                notifyListeners {
                    onStageLeft()
                }
            }
        })
        socketController.registerHandler(WebSocketEvent.WEB_SOCKET_PEER_JOINED, object : SocketEventHandler {
            override suspend fun handle(event: InboundEvent) {
                val payload: WebSocketMeetingPeerUser = event.payload as WebSocketMeetingPeerUser
                // The participant is built from the payload rather than found among joined
                // participants, so the object added to the requested list is the one made here.
                val participant =
                    WebSocketMeetingPeerUser.fromPeerUser(
                        payload,
                        self,
                        participantController,
                        hostController
                    )
                // A newly joined peer counts as a stage request only when the built participant's
                // state is already requested; any other state causes no change here.
                if (participant.state == StageStatus.REQUESTED_TO_JOIN_STAGE){
                    requestedPeers().add(participant)
                    notifyListeners {
                        onPeerAdded(participant)
                    }
                    notifyListeners {
                        onStageRequestsChanged(
                           requestedPeers()
                        )
                    }
                }
            }
        })
    }

    override suspend fun leave() {
        // The state is set to off stage before the stop request is sent, unlike requestAccess and
        // cancelRequestAccess, so listeners see off stage even if sending fails.
        self.state = StageStatus.OFF_STAGE
        socketController.sendRequest(RoomMethod.STOP_PRESENTING, null)
        notifyListeners {
            onStageStatusChanged(self.stageStatus)
        }
        selfController.notifyListeners {
            it.onMeetingStageStatusChanged(self.stageStatus)
        }
        notifyListeners {
            onStageLeft()
        }
    }

    override suspend fun acceptRequest(peerId: String) {
        // The permission check matches acceptAllRequests and throws before anything is sent.
        if (!permissions.webinarPermissions().isAllowed) {
            Logger.log("DyteWebinar::unauthorized_acceptRequest")
            throw UnsupportedOperationException("not allowed to accept webinar requests")
        }
        // The single request is wrapped in an array, the same shape acceptAllRequests sends; here
        // the id is the given peerId rather than a participant's userId.
        socketController.sendRequest(
            RoomMethod.ACCEPT_PRESENTING_REQUEST,
            buildJsonArray {
                addJsonObject {
                    put("id", JsonPrimitive(peerId))
                }
            }
        )
    }

    override suspend fun join() {
        // Joining goes ahead if presenting is allowed by the presenter setting or the overall
        // access setting, or if the local participant has already been accepted or is on stage.
        // Otherwise it returns without sending anything or notifying anyone.
        if (permissions.accessSettings().presenter().state() == AccessState.ALLOWED ||
            permissions.accessSettings().state() == AccessState.ALLOWED ||
            self.state == StageStatus.ACCEPTED_TO_JOIN_STAGE ||
            self.state == StageStatus.ON_STAGE
        ) {
            // self.state is not changed here, so listeners receive whatever state the participant
            // already had; ON_STAGE is set later by the STARTED_PRESENTING handler.
            socketController.sendRequest(RoomMethod.START_PRESENTING, null)
            notifyListeners {
                onStageStatusChanged(self.state)
            }
            selfController.notifyListeners {
                it.onMeetingStageStatusChanged(self.stageStatus)
            }
            notifyListeners {
                onStageJoined()
            }
            return
        } else return
    }

    override suspend fun cancelRequestAccess() {
        // The withdraw request is sent first, and the local state becomes off stage only after
        // sending returns.
        socketController.sendRequest(RoomMethod.WITHDRAW_REQUEST_TO_JOIN_STAGE, null)
        self.state = StageStatus.OFF_STAGE
        notifyListeners {
            onStageStatusChanged(self.stageStatus)
        }
        selfController.notifyListeners {
            it.onMeetingStageStatusChanged(self.stageStatus)
        }
    }

    override suspend fun rejectRequest(peerId: String) {
        // Unlike accepting, rejection sends a single object rather than an array, and a missing
        // permission throws before any request.
        if (!permissions.webinarPermissions().isAllowed) {
            Logger.log("DyteWebinar::unauthorized_rejectRequest")
            throw UnsupportedOperationException("not allowed to reject webinar requests")
        }
        socketController.sendRequest(
            RoomMethod.REJECT_PRESENTING_REQUEST,
            buildJsonObject {
                put("id", JsonPrimitive(peerId))
            }
        )
    }
}
