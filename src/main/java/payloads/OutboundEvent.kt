package payloads

/** socket.io events that the client emits to the room node. */
enum class OutboundEvent(val eventName: String) {
    /** Every request: a JSON text {"type": method name, "payload": ...}, answered through the ack. */
    SEND_MESSAGE("event://client-simple-message"),
}
