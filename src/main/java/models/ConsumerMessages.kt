package models

import kotlinx.serialization.json.JsonElement
import payloads.InboundPayload

/** A consumer the room node offers (websocket/new-consumer), as it sent it. */
class NewConsumer(val payload: JsonElement) : InboundPayload

/** A consumer the room node closed (websocket/close-consumer). */
class ClosedConsumer(val id: String) : InboundPayload
