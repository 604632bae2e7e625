package payloads

import kotlinx.serialization.json.JsonElement

/** The payload of a room node server message, as its event's model. */
interface InboundPayload

/** The payload of an event that has no model of its own: the JSON as it came. */
data class JsonPayload(val json: JsonElement) : InboundPayload
