package app.media

/** The hive media layer as the hive controller tells it of peers and consumers. */
interface IHive {
    suspend fun onPeerLeft(peerId: String)

    suspend fun closeConsumer(producerId: String, reason: String?)

    suspend fun onConsumerResumed(consumerId: String)

    suspend fun onConsumerPaused(consumerId: String)
}
