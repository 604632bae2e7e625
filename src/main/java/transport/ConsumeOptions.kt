package transport

/** What the room node asks a consumer to receive: the producer, its peer and kind. */
class ConsumeOptions(val producerId: String, val peerId: String, val kind: String)
