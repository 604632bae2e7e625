/*
 * Keeps the local participant's stage status (off stage, requested, accepted, on stage) in step
 * with the server over a socket connection. Stage events registered in registerListeners reach one
 * shared listener, are queued in arrival order, and are routed by event id in handleSocketEvent,
 * which updates self or a peer and then notifies stage listeners. Self changes go through
 * updateSelfStageStatusAndEmit, which also informs SelfController listeners. Outgoing actions such
 * as join, leave, requestAccess, grantAccess, denyAccess and kick check local status and
 * permissions, send a socket message, and for self actions set the local status once the send
 * returns. The cached stageRequests list is filled from server replies and read by grantAccessAll
 * and denyAccess.
 */
package stage

import app.call.CallController
import app.hive2.ParticipantController
import app.hive2.SelfController
import app.hive2.StageStatus
import app.participant.Participant
import settings.MeetingType
import app.participant.SelfParticipant
import app.participant.StageAccess
import base.BaseController
import base.ControllerListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineDispatcher
import kotlin.coroutines.ContinuationInterceptor
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import app.join.JoinRoomModel
import observability.Logger
import peermessages.PeerStatusUpdate
import peermessages.StageType
import socketservice.SocketEvent.Stage as Type
import socketservice.SocketMessageListener
import socketservice.SocketService
import stagemessages.DenyStageRequest
import stagemessages.GetStagePeersResponse
import stagemessages.GetStageRequestsResponse
import stagemessages.GrantStageRequest
import stagemessages.LeaveStageRequest
import stagemessages.StageRequest

/**
 * stageRequests and notifyListeners are not declared in this class; they are inherited from the
 * StageController base, which receives self and scope.
 */
internal class StageSocketController(
    private val self: SelfParticipant,
    private val socketService: SocketService,
    scope: CoroutineScope,
    private val participantController: ParticipantController,
    private val selfController: SelfController,
    private val mediaUtils: CallController,
    private val internalEventsEmitter: BaseController<ControllerListener>,
    private val meetingType: MeetingType
): stage.StageController(self, scope) {

    private val logger = Logger

    /** Stage events are handled one at a time, in the order the server sent them, on the scope's threads. */
    private val eventOrder = (scope.coroutineContext[ContinuationInterceptor] as CoroutineDispatcher).limitedParallelism(1)

    /**
     * One listener object serves every registered stage event id. The socket's peerId argument is
     * ignored, because peer ids are read from the decoded payload instead.
     */
    private val socketEventListener = object : SocketMessageListener {
        override fun onMessage(eventId: Int, peerId: String, payload: ByteArray?) {
            // Launching on eventOrder returns the socket callback at once, while the single-lane
            // dispatcher keeps the handlers from overlapping.
            scope.launch(eventOrder) {
                handleSocketEvent(eventId, payload)
            }
        }
    }

    /**
     * Ids without a branch are ignored. This includes REQUEST_STAGE_ACCESS, which is registered
     * but has no case here.
     */
    private fun handleSocketEvent(eventId: Int, payload: ByteArray?) {
        when (eventId) {
            Type.PEER_STAGE_STATUS_UPDATE.id -> {
                payload ?: return

                val peerStatusUpdate = try {
                    PeerStatusUpdate.parser().parseFrom(payload)
                } catch (ex: Exception) {
                    logger.warn("StageController::handle PEER_STAGE_STATUS_UPDATE socket event::failed to decode PeerStatusUpdate")
                    return
                }

                // mapStageType turns any unlisted type into OFF_STAGE, so stageStatus is null only
                // when the update carries no stage type at all.
                val stageStatus = peerStatusUpdate.stageType?.let { mapStageType(it) }

                if (stageStatus == null) {
                    logger.warn("StageController::handle PEER_STAGE_STATUS_UPDATE socket event::stage status received is null")
                    return
                }

                // Updates about self change only self's status and return early;
                // participantController is never touched for self.
                if (peerStatusUpdate.peerId == self.peerId) {
                    updateSelfStageStatusAndEmit(stageStatus)
                    // When self goes on stage, the grid refresh finishes before onStageHidden
                    // fires. ACCEPTED and REQUESTED updates for self produce only the
                    // status-change emissions.
                    if (stageStatus == StageStatus.ON_STAGE) {
                        runBlocking { awaitAllPeersOnStage() }
                        notifyListeners {
                            onStageHidden()
                        }
                    } else if (stageStatus == StageStatus.OFF_STAGE) {
                        // In a webinar, local media is stopped before the grid refresh. In a
                        // livestream, internal listeners get onStageExit. Every meeting type then
                        // gets onStageReset.
                        if (meetingType == MeetingType.WEBINAR) {
                            stopSelfMedia()
                            runBlocking { awaitAllPeersOnStage() }
                        } else if (meetingType == MeetingType.LIVESTREAM) {
                            internalEventsEmitter.notifyListeners { it.onStageExit() }
                        }
                        notifyListeners {
                            onStageReset()
                        }
                    }
                    return
                }

                // A null result from updatePeerStageStatus drops the event. oldStageStatus is the
                // peer's status before this update and decides which notification follows.
                val updateResult = participantController.updatePeerStageStatus(peerStatusUpdate.peerId, stageStatus) ?: return
                val oldStageStatus = updateResult.oldStageStatus

                when (stageStatus) {
                    StageStatus.ON_STAGE -> {
                        runBlocking { awaitAllPeersOnStage() }
                        notifyListeners {
                            onPeerStageOn(updateResult.updatedPeer)
                        }
                    }
                    StageStatus.OFF_STAGE -> {
                        // onPeerStageOff fires only for a peer that was on stage. For example,
                        // REQUESTED to OFF_STAGE (a cancelled or denied request) notifies nobody.
                        if (oldStageStatus != StageStatus.ON_STAGE) return
                        runBlocking { awaitAllPeersOnStage() }
                        notifyListeners {
                            onPeerStageOff(updateResult.updatedPeer)
                        }
                    }
                    StageStatus.REQUESTED_TO_JOIN_STAGE -> {
                        // Only hosts hear about requests, and only on an OFF_STAGE to REQUESTED
                        // transition, so a repeated REQUESTED update does not notify again.
                        if (oldStageStatus == StageStatus.OFF_STAGE && self.participantStats.hostPermissions.canHost) {
                            notifyListeners {
                                onPeerRequestStage(updateResult.updatedPeer)
                            }
                        }
                    }
                    else -> return
                }
            }

            Type.GET_STAGE_REQUESTS.id -> {
                // Non-hosts ignore this event even though the listener is registered.
                if (!self.participantStats.hostPermissions.canHost) return

                // A missing or undecodable payload becomes an empty response. That still clears
                // stageRequests and still fires onStageRequestsChanged with an empty list.
                val response = payload?.let {
                    try {
                        GetStageRequestsResponse.parser().parseFrom(it)
                    } catch (ex: Exception) {
                        logger.warn("StageController::handle GET_STAGE_REQUESTS socket event::failed to decode GetStageRequestsResponse")
                        GetStageRequestsResponse(emptyList())
                    }
                } ?: GetStageRequestsResponse(emptyList())

                setStageRequestsAndEmit(response.requests)
                notifyListeners {
                    onStageRequestsChanged(stageRequests)
                }
            }

            Type.GET_STAGE_PEERS.id -> {
                val response = payload?.let {
                    try {
                        GetStagePeersResponse.parser().parseFrom(it)
                    } catch (ex: Exception) {
                        logger.warn("StageController::handle GET_STAGE_PEERS socket event::failed to decode GetStagePeersResponse")
                        GetStagePeersResponse()
                    }
                } ?: GetStagePeersResponse()
                println("AcmeWeb: GET_STAGE_PEERS -> $response")
            }

            Type.GRANT_STAGE_REQUEST.id -> {
                // With ALLOWED access, self can join without a grant, so the grant is ignored.
                if (self.participantStats.request.access == StageAccess.ALLOWED) return
                updateSelfStageStatusAndEmit(StageStatus.ACCEPTED_TO_JOIN_STAGE)
                // onStageJoined fires even if self was already ACCEPTED_TO_JOIN_STAGE, because
                // updateSelfStageStatusAndEmit only skips its own emissions.
                notifyListeners { onStageJoined() }
            }

            Type.DENY_STAGE_REQUEST.id -> {
                if (self.participantStats.request.access == StageAccess.ALLOWED) return
                // A denial sends self back to OFF_STAGE with no event beyond the status-change
                // emissions.
                updateSelfStageStatusAndEmit(StageStatus.OFF_STAGE)
            }
        }
    }

    /**
     * Rebuilds the list from scratch. A request whose peerId matches no joined participant is
     * skipped, so three requests with one unknown peer give two entries. Duplicate requests are
     * kept.
     */
    private fun setStageRequestsAndEmit(requests: List<StageRequest>) {
        stageRequests.clear()
        for (stageRequest in requests) {
            val stageRequestParticipant = participantController.joinedParticipants.firstOrNull { it.peerId == stageRequest.peerId } ?: continue
            stageRequests.add(stageRequestParticipant)
        }
    }

    // Refreshes the participants only while the first page is shown
    private suspend fun awaitAllPeersOnStage() {
        if (participantController.currentPageNumber == 0) {
            // Callers wrap this in runBlocking, so the refresh completes before their listener
            // notifications run.
            participantController.refreshGridParticipants()
        }
    }

    private fun updateSelfStageStatusAndEmit(stageStatus: StageStatus) {
        // Setting the same status again is a no-op, so listeners never see a repeated status.
        if (self.stageStatus == stageStatus) {
            logger.debug("StageController::updateSelfStageStatusAndEmit::self stageStatus same")
            return
        }

        logger.debug("StageController::updateSelfStageStatusAndEmit::self stageStatus old ${self.stageStatus}")

        self.stageStatus = stageStatus
        logger.debug("StageController::updateSelfStageStatusAndEmit::self stageStatus changed to $stageStatus")

        // Stage listeners are notified before SelfController listeners, and both receive the
        // status that was just stored.
        notifyListeners { onStageStatusChanged(self.stageStatus) }
        selfController.notifyListeners { it.onSelfStageChanged(self.stageStatus) }
    }

    private fun stopSelfMedia() {
        // Internal listeners hear about the stop before audio and video are disabled, first on the
        // self participant and then through the call controller.
        internalEventsEmitter.notifyListeners { it.onSelfMediaStopped() }
        selfController.selfParticipant.disableAudio()
        selfController.selfParticipant.disableVideo()
        mediaUtils.mute()
        mediaUtils.stopVideo()
    }

    override fun onRoomJoined(webSocketJoinRoomModel: JoinRoomModel) {
        // The status is assigned directly, so joining the room emits no status-change events.
        self.stageStatus = StageStatus.lookup(webSocketJoinRoomModel.stageStatus)
        // The reply carries no stage status; in a group meeting every peer, self too, is on stage.
        if (meetingType == MeetingType.HIVE) self.stageStatus = StageStatus.ON_STAGE

        if (self.participantStats.hostPermissions.canHost) {
            // Blocks the caller until the request finishes. If the request throws, stageRequests
            // keeps its earlier contents.
            runBlocking(scope.coroutineContext) {
                val response = try {
                    socketService.request(Type.GET_STAGE_REQUESTS.id, null)
                } catch (ex: Exception) {
                    logger.warn("StageController::onRoomJoined::failed to get stage requests -> ${ex.message}")
                    return@runBlocking
                }
                val responseDecoded = response?.let {
                    try {
                        GetStageRequestsResponse.parser().parseFrom(it)
                    } catch (ex: Exception) {
                        logger.warn("StageController::onRoomJoined::failed to decode GetStageRequestsResponse")
                        GetStageRequestsResponse(emptyList())
                    }
                } ?: GetStageRequestsResponse(emptyList())

                setStageRequestsAndEmit(responseDecoded.requests)
                // Unlike the GET_STAGE_REQUESTS event, this path notifies listeners only when at
                // least one request survived filtering.
                if (stageRequests.size > 0) {
                    notifyListeners {
                        onStageRequestsChanged(stageRequests)
                    }
                }
            }
        }
    }

    /**
     * Only hosts may kick. Kicking yourself becomes leave, and leave applies its own status check.
     */
    override suspend fun kick(peerId: String) {
        if (!self.participantStats.hostPermissions.canHost) {
            logger.warn("StageController::kick::self not allowed to kick a participant")
            return
        }

        if (peerId == self.peerId) {
            leave()
            return
        }

        val participant = participantController.joinedParticipants.firstOrNull { it.peerId == peerId }

        if (participant == null) {
            logger.error("StageController::kick::participant $peerId not found")
            return
        }

        // Only peers that are on stage or accepted can be removed. The server is addressed by
        // userId, and no local peer state changes here.
        if (participant.stageStatus != StageStatus.ON_STAGE && participant.stageStatus != StageStatus.ACCEPTED_TO_JOIN_STAGE) {
            logger.error("StageController::kick::participant $peerId is currently ${participant.stageStatus}")
            return
        }

        try {
            val payload = LeaveStageRequest(listOf(participant.userId)).encode()
            socketService.send(Type.LEAVE_STAGE.id, payload)
        } catch (ex: Exception) {
            logger.error("StageController::grantAccess::socket request failed ${ex.message}")
        }
    }

    /**
     * Grants everyone in the cached stageRequests list, with no host check at this level. An empty
     * cache still sends a grant with an empty id list.
     */
    override suspend fun grantAccessAll() {
        val userIds = stageRequests.map { it.userId }
        try {
            val payload = GrantStageRequest(userIds).encode()
            socketService.send(Type.GRANT_STAGE_REQUEST.id, payload)
        } catch (ex: Exception) {
            logger.error("StageController::grantAccessAll::socket request failed ${ex.message}")
        }
    }

    /**
     * The checks run in order: request feature enabled, self off stage, then access level.
     * NOT_ALLOWED stops here, ALLOWED skips the server entirely, and any other access level sends
     * a request.
     */
    override suspend fun requestAccess() {
        if (!self.participantStats.request.enabled) {
            logger.error("StageController::requestAccess::stage is disabled")
            return
        }

        if (self.stageStatus != StageStatus.OFF_STAGE) {
            logger.warn("StageController::requestAccess::stage status is already ${self.stageStatus}")
            return
        }

        if (self.participantStats.request.access == StageAccess.NOT_ALLOWED) {
            logger.warn("StageController::requestAccess::self not allowed to send stage request")
            return
        }

        if (self.participantStats.request.access == StageAccess.ALLOWED) {
            updateSelfStageStatusAndEmit(StageStatus.ACCEPTED_TO_JOIN_STAGE)
            return
        }

        try {
            socketService.send(Type.REQUEST_STAGE_ACCESS.id, null)
            // The status becomes REQUESTED only after send returns; a thrown send leaves self
            // OFF_STAGE.
            updateSelfStageStatusAndEmit(StageStatus.REQUESTED_TO_JOIN_STAGE)
        } catch (ex: Exception) {
            logger.error("StageController::requestAccess::socket request failed ${ex.message}")
        }
    }

    fun getSelfParticipant(): SelfParticipant {
        return self
    }

    /**
     * Register all Stage related Socket Events
     */
    override fun registerListeners() {
        socketService.addListener(Type.REQUEST_STAGE_ACCESS.id, socketEventListener)
        socketService.addListener(Type.PEER_STAGE_STATUS_UPDATE.id, socketEventListener)
        // Host permission is read once, at registration time, so a later change in hosting rights
        // does not add or remove this listener.
        if (self.participantStats.hostPermissions.canHost) {
            socketService.addListener(Type.GET_STAGE_REQUESTS.id, socketEventListener)
        }
        socketService.addListener(Type.GET_STAGE_PEERS.id, socketEventListener)
        socketService.addListener(Type.GRANT_STAGE_REQUEST.id, socketEventListener)
        socketService.addListener(Type.DENY_STAGE_REQUEST.id, socketEventListener)
    }

    /**
     * Self must be on stage or accepted to leave.
     */
    override suspend fun leave() {
        if (self.stageStatus != StageStatus.ON_STAGE && self.stageStatus != StageStatus.ACCEPTED_TO_JOIN_STAGE) {
            logger.warn("StageController::leave::self is currently ${self.stageStatus}")
            return
        }

        // Media is stopped, or onStageExit is emitted, before the send. If the send throws, those
        // effects stay while the status is left unchanged.
        if (meetingType == MeetingType.WEBINAR) {
            stopSelfMedia()
        } else if (meetingType == MeetingType.LIVESTREAM) {
            internalEventsEmitter.notifyListeners { it.onStageExit() }
        }

        val payload = LeaveStageRequest(listOf(self.userId)).encode()
        try {
            socketService.send(Type.LEAVE_STAGE.id, payload)
            updateSelfStageStatusAndEmit(StageStatus.OFF_STAGE)
        } catch (ex: Exception) {
            logger.error("StageController::leave::socket request failed ${ex.message}")
        }
    }

    /**
     * Looks the peer up among joined participants rather than in stageRequests, so a peer can be
     * granted without a cached request. There is no host check here.
     */
    override suspend fun grantAccess(peerId: String) {
        val participant = participantController.joinedParticipants.firstOrNull { it.peerId == peerId } ?: run {
            logger.error("StageController::grantAccess::participant with peerId $peerId not found")
            return
        }

        try {
            val payload = GrantStageRequest(listOf(participant.userId)).encode()
            socketService.send(Type.GRANT_STAGE_REQUEST.id, payload)
        } catch (ex: Exception) {
            logger.error("StageController::grantAccess::socket request failed ${ex.message}")
        }
    }

    override suspend fun join() {
        if (self.stageStatus == StageStatus.ON_STAGE) {
            logger.warn("StageController::join::self already ON_STAGE")
            return
        }

        // Joining needs either standing ALLOWED access or an earlier grant that set ACCEPTED. For
        // example, an OFF_STAGE user with ALLOWED access joins directly.
        if (self.participantStats.request.access != StageAccess.ALLOWED && self.stageStatus != StageStatus.ACCEPTED_TO_JOIN_STAGE) {
            logger.warn("StageController::join::self not allowed to join stage")
            return
        }

        try {
            socketService.send(Type.JOIN_STAGE.id, null)
            // Self becomes ON_STAGE as soon as the send returns, before any server confirmation
            // arrives. The internal stage-entered events follow that status change.
            updateSelfStageStatusAndEmit(StageStatus.ON_STAGE)

            if (meetingType == MeetingType.WEBINAR) {
                internalEventsEmitter.notifyListeners { it.onStageEntered() }
            } else if (meetingType == MeetingType.LIVESTREAM) {
                internalEventsEmitter.notifyListeners { it.onLivestreamStageEntered() }
            }
        } catch (ex: Exception) {
            logger.error("StageController::join::socket request failed ${ex.message}")
        }
    }

    override suspend fun cancelRequestAccess() {
        if (!self.participantStats.request.enabled) {
            logger.error("StageController::cancelRequestAccess::stage is disabled")
            return
        }

        // Only users who must ask for access can cancel, and only while their request is pending.
        if (self.participantStats.request.access != StageAccess.CAN_REQUEST) {
            logger.warn("StageController::cancelRequestAccess::self cannot send or cancel stage request")
            return
        }

        if (self.stageStatus != StageStatus.REQUESTED_TO_JOIN_STAGE) {
            logger.warn("StageController::cancelRequestAccess::stage status is not REQUESTED_TO_JOIN_STAGE")
            return
        }

        try {
            socketService.send(Type.CANCEL_STAGE_REQUEST.id, null)
            updateSelfStageStatusAndEmit(StageStatus.OFF_STAGE)
        } catch (ex: Exception) {
            logger.error("StageController::cancelRequestAccess::socket request failed ${ex.message}")
        }
    }

    /**
     * Only webinars report stage participants, namely joined participants whose status is
     * ON_STAGE. Every other meeting type returns an empty list.
     */
    override fun getStageParticipants(): List<Participant> {
        return when (meetingType) {
            MeetingType.WEBINAR -> {
                participantController.joinedParticipants.filter { it.stageStatus == StageStatus.ON_STAGE }
            }

            else -> listOf()
        }
    }

    override suspend fun denyAccess(peerId: String) {
        // Unlike grantAccess, this searches only the cached stageRequests, so a peer whose request
        // is not cached cannot be denied.
        val stageRequest = stageRequests.firstOrNull { it.peerId == peerId }
        if (stageRequest == null) {
            logger.error("StageController::denyAccess::stage request for peerId $peerId not found")
            return
        }

        try {
            val payload = DenyStageRequest(listOf(stageRequest.userId)).encode()
            socketService.send(Type.DENY_STAGE_REQUEST.id, payload)
        } catch (ex: Exception) {
            logger.error("StageController::denyAccess::socket request failed ${ex.message}")
        }
    }

    companion object {
        /**
         * Server stage types map onto local statuses. Every type not listed, including any
         * unrecognised one, becomes OFF_STAGE.
         */
        private fun mapStageType(stageType: StageType): StageStatus {
            return when (stageType) {
                StageType.STAGE_TYPE_ON_STAGE -> StageStatus.ON_STAGE
                StageType.STAGE_TYPE_APPROVED_STAGE -> StageStatus.ACCEPTED_TO_JOIN_STAGE
                StageType.STAGE_TYPE_REQUESTED_STAGE -> StageStatus.REQUESTED_TO_JOIN_STAGE
                else -> StageStatus.OFF_STAGE
            }
        }
    }

}
