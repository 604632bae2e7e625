/*
 * Sends host moderation commands as socket requests and reduces each reply to either a plain
 * success or one fixed error. Each method builds a RoomMethod request, sometimes with a JSON
 * payload holding a peer id or the allowUnMute flag, and awaits socketController.request. The
 * result then passes through mapResult, which drops the string body on success and swaps any
 * failure for the RoomError tied to that operation. No state is kept between calls.
 */
package app.room.host

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import common.RoomError
import common.RoomErrorCode as RoomErrorType
import common.RoomResult
import meeting.signaling.RoomMethod
import socket.SocketClient

internal class HostRoomNodeController(private val socketController: SocketClient) : HostController {
  /**
   * A null allowUnMute is sent as JSON null, because JsonPrimitive(Boolean?) yields JsonNull for
   * null.
   */
  override suspend fun muteAllAudio(allowUnMute: Boolean?) =
      mapResult(
          socketController.request(
              RoomMethod.MUTE_ALL_AUDIO,
              JsonObject(mapOf("allowUnMute" to JsonPrimitive(allowUnMute)))),
          RoomError(RoomErrorType.Mute_All_Audio))

  override suspend fun muteAudio(peerId: String): RoomResult<Unit, RoomError> =
      mapResult(
          socketController.request(
              RoomMethod.MUTE_PEER_AUDIO, JsonObject(mapOf("id" to JsonPrimitive(peerId)))),
          RoomError(RoomErrorType.Mute_Audio))

  override suspend fun muteVideo(peerId: String): RoomResult<Unit, RoomError> =
      mapResult(
          socketController.request(
              RoomMethod.MUTE_PEER_VIDEO, JsonObject(mapOf("id" to JsonPrimitive(peerId)))),
          RoomError(RoomErrorType.Mute_Video))

  /**
   * Kicking everyone needs no target, so the request carries no payload at all.
   */
  override suspend fun kickAll() =
      mapResult(socketController.request(RoomMethod.KICK_ALL, null), RoomError(RoomErrorType.Kick_All))

  override suspend fun kickPeer(peerId: String): RoomResult<Unit, RoomError> =
      mapResult(
          socketController.request(RoomMethod.KICK_PEER, JsonObject(mapOf("id" to JsonPrimitive(peerId)))),
          RoomError(RoomErrorType.Kick_Peer))

  override suspend fun pinPeer(peerId: String): RoomResult<Unit, RoomError> =
      mapResult(
          socketController.request(
              RoomMethod.PIN_PARTICIPANT, JsonObject(mapOf("id" to JsonPrimitive(peerId)))),
          RoomError(RoomErrorType.Pin_Peer))

  /**
   * Unpinning reuses the pin method with a JSON null id; the cast picks the String? overload of
   * JsonPrimitive.
   */
  override suspend fun unpinPeer(): RoomResult<Unit, RoomError> =
      mapResult(
          socketController.request(
              RoomMethod.PIN_PARTICIPANT, JsonObject(mapOf("id" to JsonPrimitive(null as String?)))),
          RoomError(RoomErrorType.Unpin_Peer))

  /**
   * The failure's own details are lost: any failure from a MUTE_PEER_VIDEO request comes back as
   * RoomError(Mute_Video), whatever the socket reported.
   */
  private fun mapResult(input: RoomResult<String, RoomError>, error: RoomError): RoomResult<Unit, RoomError> =
      when (input) {
        is RoomResult.Success -> RoomResult.Success(Unit)
        is RoomResult.Failure -> RoomResult.Failure(error)
      }
}
