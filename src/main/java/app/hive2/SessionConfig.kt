package app.hive2

/**
 * The live stream state of the room: where it is broadcast, its status and how many peers watch it.
 */
data class SessionConfig(
    val url: String?,
    val roomName: String,
    val status: LiveStreamStatus,
    val peerCount: Int
)
