package events

import meeting.signaling.WebSocketEvent
import payloads.InboundPayload

/** A room node server message: its event and the payload's model (null when it has none). */
data class InboundEvent(val event: WebSocketEvent, val payload: InboundPayload?)
