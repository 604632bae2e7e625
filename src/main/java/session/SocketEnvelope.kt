package session

/** The community that every outgoing chat socket event is addressed to; it travels before the event's fields. */
object SocketEnvelope {
    @Volatile
    var community: String = "default"

    fun namespace(): String = community
}
