package app.roomsocket

/** The user ids on stage, accepted to it and asking for it. */
data class RoomStageState(
    val onStagePeers: Set<String>,
    val acceptedPeers: Set<String>,
    val requestedPeers: Set<String>,
)

/** The hive controller's name for the room's socket handler. */
typealias RoomSocketHandler = room.RoomSocketHandler
