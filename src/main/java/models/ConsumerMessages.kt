package models

import kotlinx.serialization.json.JsonElement
import payloads.InboundPayload

/** A consumer the room node offers (websocket/new-consumer), as it sent it. */
class LocalTrack(val payload: JsonElement) : InboundPayload

/** A consumer the room node closed (websocket/close-consumer). */
class RemoteStream(val id: String) : InboundPayload
