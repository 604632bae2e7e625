package app.room.host

import common.RoomError
import common.RoomResult

/** The host's controls over the room's peers; each returns Unit or the failed action's error. */
interface HostController {
    suspend fun muteAllAudio(allowUnMute: Boolean?): RoomResult<Unit, RoomError>

    suspend fun muteAudio(peerId: String): RoomResult<Unit, RoomError>

    suspend fun muteVideo(peerId: String): RoomResult<Unit, RoomError>

    suspend fun kickAll(): RoomResult<Unit, RoomError>

    suspend fun kickPeer(peerId: String): RoomResult<Unit, RoomError>

    suspend fun pinPeer(peerId: String): RoomResult<Unit, RoomError>

    suspend fun unpinPeer(): RoomResult<Unit, RoomError>
}
