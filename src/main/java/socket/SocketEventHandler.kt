package socket

import events.InboundEvent

/** Handles the room node server messages of the event it is registered for. */
fun interface SocketEventHandler {
    suspend fun handle(event: InboundEvent)
}
