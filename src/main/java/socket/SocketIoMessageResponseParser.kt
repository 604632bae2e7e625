package socket

import events.InboundEvent
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import meeting.signaling.WebSocketEvent
import payloads.JsonPayload

/**
 * Reads a room node server message, {"type": event path, "payload": ...}: the event is found by
 * its whole path (WebSocketEvent.getEventPath). An unknown path or a malformed text throws.
 */
class SocketIoMessageResponseParser {
    fun parse(message: String): InboundEvent {
        val json = Json.parseToJsonElement(message).jsonObject
        val path = json.getValue("type").jsonPrimitive.content
        val event = WebSocketEvent.values().firstOrNull { it.eventPath == path }
            ?: throw IllegalArgumentException("unknown room node event $path")
        val payload = json["payload"]?.takeIf { it != JsonNull }
        return InboundEvent(event, payload?.let { JsonPayload(it) })
    }
}
