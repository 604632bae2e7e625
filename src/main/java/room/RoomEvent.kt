package room

import app.hive2.StageStatus

/**
 * A peer of the room with its stage status (null when the room sent none).
 */
data class RoomPeer(val id: String, val status: StageStatus?)

/**
 * What the room socket reports.
 */
sealed class RoomEvent {
    /** A peer joined the room. */
    data class JoinedEvent(val value: RoomPeer) : RoomEvent()
}
