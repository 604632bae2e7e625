package app.room.host

import kotlinx.coroutines.CancellationException
import socketservice.SocketService
import socketservice.SocketEvent
import protocol.KickPeerRequest
import media.edge.HostControlAllRequest
import media.edge.HostControlAllResponse
import media.edge.HostControlPeerRequest
import media.edge.HostControlPeerResponse
import media.edge.PinPeerRequest
import observability.Logger
import common.RoomError
import common.RoomErrorCode as RoomErrorType
import common.RoomResult
import webrtc.events.MediaKind

/**
 * Each host action is sent over the socket service. Failures are returned as a RoomResult carrying
 * the action's own RoomErrorType rather than being thrown; a cancelled action stays cancelled.
 */
class HostSocketServiceController(
	private val socketService: SocketService
): HostController {

	/**
	 * Send host-control request for all peers
	 *
	 * @param kind MediaKind
	 * @return Boolean
	 */
	private suspend fun hostControlForAll(kind: MediaKind): Boolean {
		// Stays false when encoding, the request or decoding throws, so any exception reads as
		// failure.
		var result = false

		try {
			// Exactly one of videoMute/audioMute is true, picked by kind. muteAllPeers is always
			// false.
			val req = HostControlAllRequest(
				videoMute = kind == MediaKind.Video,
				audioMute = kind == MediaKind.Audio,
				muteAllPeers = false
			)

			val response: ByteArray? = this@HostSocketServiceController.socketService.request(
				SocketEvent.HostEvent.HOST_CONTROL_ALL_PEERS.id,
				HostControlAllRequest.json.encode(req)
			)

			// A null reply, or any status other than "success", counts as failure.
			if (response == null)
				result = false

			else if (HostControlAllResponse.json.decode(response).status == "success")
				result = true

		} catch (e:Exception) {
			if (e is CancellationException) throw e
			Logger.Default.error(
				"HostSocketService::host_control_for_all_failed::",
				e
			)
		}

		return result
	}

	/**
	 * Send host-control request for given peer
	 *
	 * @param peerId String
	 * @param kind MediaKind
	 * @return Boolean
	 */
	private suspend fun hostControlForPeer(peerId:String, kind: MediaKind): Boolean {
		var result = false

		try {

			// Same flag rule as the all-peers request: only the field matching kind is true, and
			// mutePeer is always false.
			val req = HostControlPeerRequest(
				peerId = peerId,
				videoMute = kind == MediaKind.Video,
				audioMute = kind == MediaKind.Audio,
				mutePeer = false
			)

			val response: ByteArray? = this@HostSocketServiceController.socketService.request(
				SocketEvent.HostEvent.HOST_CONTROL_PEER.id,
				HostControlPeerRequest.json.encode(req)
			)

			if (response == null)
				result = false

			else if (HostControlPeerResponse.json.decode(response).status == "success")
				result = true

		} catch (e:Exception) {
			if (e is CancellationException) throw e
			Logger.Default.error(
				"HostSocketService::host_control_for_peer_failed::",
				e
			)
		}

		return result
	}

	/**
	 * Send request to pin peers to socket service
	 *
	 * @param peerId String
	 * @return Boolean
	 */
	private suspend fun pinPeerInternal(peerId: String = ""): Boolean {

		var result = false

		try {

			// A pin the server refuses (no reply) throws, and reads as failure.
			this@HostSocketServiceController.socketService.requestResponse(
				event = SocketEvent.HostEvent.GLOBAL_PIN_PEER.id,
				data = PinPeerRequest.json.encode(
					msg = PinPeerRequest(peerId = peerId)
				)
			) ?: throw IllegalStateException("pin refused")

			result = true

		} catch (e:Exception) {
			if (e is CancellationException) throw e
			Logger.Default.error(
				"HostSocketService::pin_peer_failed::",
				e
			)
		}

		return result
	}

	//=========================================================================
	// HostController Overrides
	//=========================================================================

	/**
	 * Pin given peer using web-sockets
	 *
	 * @param peerId String
	 * @return RoomResult<Unit,RoomError>
	 */
	override suspend fun pinPeer(peerId: String): RoomResult<Unit,RoomError> {
		return if (this.pinPeerInternal(peerId))
			RoomResult.Success(Unit)
		else
			RoomResult.Failure(RoomError(RoomErrorType.Pin_Peer))
	}

	/**
	 * Mute peer's video
	 *
	 * @param peerId String
	 * @return RoomResult<Unit,RoomError>
	 */
	override suspend fun muteVideo(peerId: String): RoomResult<Unit,RoomError> {
		return if (
			this@HostSocketServiceController.hostControlForPeer(
				peerId = peerId,
				kind = MediaKind.Video
			)
		)
			RoomResult.Success(Unit)
		else
			RoomResult.Failure(RoomError(RoomErrorType.Mute_Video))
	}

	/**
	 * Mute all audio
	 *
	 * @param enabled Boolean?
	 * @return RoomResult<Unit,RoomError>
	 */
	@Suppress("UNUSED_PARAMETER")
	override suspend fun muteAllAudio(enabled:Boolean?): RoomResult<Unit,RoomError> {
		// enabled is ignored. This always sends an audio mute for all peers.
		return if (
			this@HostSocketServiceController.hostControlForAll(
				kind = MediaKind.Audio
			)
		)
			RoomResult.Success(Unit)
		else
			RoomResult.Failure(RoomError(RoomErrorType.Mute_All_Audio))
	}

	/**
	 * Send a kick-all request
	 *
	 * @return RoomResult<Unit,RoomError>
	 */
	override suspend fun kickAll(): RoomResult<Unit,RoomError> {
		return try {
			// A request the server refuses (no reply) throws, and reads as failure.
			this@HostSocketServiceController.socketService.request(
				topic = SocketEvent.KickEvent.KICK_ALL.id,
				data = null
			) ?: throw IllegalStateException("kick refused")
			RoomResult.Success(Unit)
		} catch (e:Exception) {
			if (e is CancellationException) throw e
			Logger.Default.error(
				"HostSocketService::kick_all_failed::",e
			)
			RoomResult.Failure(
				RoomError(
					code = RoomErrorType.Kick_All,
					message = "HostSocketService::kick_all_failed:: with Exception"
				)
			)
		}
	}

	/**
	 * Unpin currently pinned peer
	 *
	 * @return RoomResult<Unit,RoomError>
	 */
	override suspend fun unpinPeer(): RoomResult<Unit,RoomError> {
		// No peerId is passed, so the default is sent on the same GLOBAL_PIN_PEER topic used for
		// pinning.
		return if (this.pinPeerInternal())
			RoomResult.Success(Unit)
		else
			RoomResult.Failure(RoomError(RoomErrorType.Unpin_Peer))
	}

	/**
	 * Kick given peer
	 *
	 * @param peerId String
	 * @return RoomResult<Unit,RoomError>
	 */
	override suspend fun kickPeer(peerId: String): RoomResult<Unit,RoomError> {
		return try {

			// The single peer is wrapped in a one-element list. As with kickAll, a refused request
			// throws.
			this@HostSocketServiceController.socketService.request(
				topic = SocketEvent.KickEvent.KICK.id,
				data = KickPeerRequest.json.encode(
					msg = KickPeerRequest(listOf(peerId))
				)
			) ?: throw IllegalStateException("kick refused")
			RoomResult.Success(Unit)
		} catch (e:Exception) {
			if (e is CancellationException) throw e
			Logger.Default.error(
				"HostSocketService::kick_peer_failed::",
				e
			)
			RoomResult.Failure(
				RoomError(
					code = RoomErrorType.Kick_Peer,
					message = "HostSocketService::kick_peer_failed: and raised Exception"
				)
			)
		}
	}

	/**
	 * Mute's the given peer
	 *
	 * @param peerId String
	 * @return RoomResult<Unit,RoomError>
	 */
	override suspend fun muteAudio(peerId: String): RoomResult<Unit,RoomError> {
		return if (
			this@HostSocketServiceController.hostControlForPeer(
				peerId = peerId,
				kind = MediaKind.Audio
			)
		)
			RoomResult.Success(Unit)
		else
			RoomResult.Failure(RoomError(RoomErrorType.Mute_Audio))
	}
}
