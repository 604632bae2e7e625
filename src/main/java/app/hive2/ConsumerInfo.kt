package app.hive2

/**
 * A consumer of a remote peer's producer: its kind ("audio" or "video"), whether it is paused and
 * whether it carries a screen share.
 */
data class ConsumerInfo(
    val producerId: String,
    val kind: String,
    var paused: Boolean,
    val screenShare: Boolean,
    val peerId: String
)
