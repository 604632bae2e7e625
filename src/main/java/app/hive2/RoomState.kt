package app.hive2

/**
 * The consumers of the room by consumer id, for the controllers that look a consumer up.
 */
class RoomState(private val consumers: MutableMap<String, ConsumerInfo> = mutableMapOf()) {

    fun getConsumerKind(id: String): String? = consumers[id]?.kind

    fun getConsumer(id: String): ConsumerInfo? = consumers[id]
}
