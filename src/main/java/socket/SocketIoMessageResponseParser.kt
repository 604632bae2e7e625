/*
 * Turns a room node server message into an InboundEvent that pairs a WebSocketEvent with its
 * decoded payload. parse reads the text as a JSON object, matches the "type" string against every
 * event's eventPath, and then decodes "payload". The models table chooses the serializer for each
 * event that has one, and payloadJson does the decoding. Both are instance properties filled at
 * construction, so they are ready before parse can be called even though they are declared after
 * it.
 */
package socket

import events.InboundEvent
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import meeting.signaling.WebSocketEvent
import kotlinx.serialization.KSerializer
import app.join.JoinRoomModel
import payloads.ActiveSpeakerModel
import payloads.ConsumerClosedModel
import payloads.ConsumerUnmutedModel
import payloads.GetPageResponse
import payloads.InboundPayload
import payloads.JsonPayload
import payloads.PeerLeftEvent
import payloads.PeerMuteModel
import payloads.PeerPinnedModel
import payloads.PeerUserEvent
import payloads.ProducerClosedModel
import payloads.RoomMessageModel
import payloads.SelectedPeersEvent
import inbound.WebSocketPluginDisabled
import inbound.WebSocketPluginEnabled
import inbound.WebSocketPluginEvent
import outbound.WebSocketRoomStateModel
import socket.inbound.payload.PollPayloadModel
import socket.inbound.payload.PollsMapModel
import payloads.WebSocketWebinarRequestToJoinPeerAdded
import payloads.WebSocketWebinarStagePeer

/**
 * Reads a room node server message, {"type": event path, "payload": ...}: the event is found by
 * its whole path (WebSocketEvent.getEventPath). An event with a payload model gets its payload as
 * that model, others as the JSON. An unknown path or a malformed text throws.
 */
class SocketIoMessageResponseParser {
    /**
     * Json parsing, jsonObject and getValue each throw if the text is not JSON, is not an object,
     * or has no "type" key.
     */
    fun parse(message: String): InboundEvent {
        val json = Json.parseToJsonElement(message).jsonObject
        val path = json.getValue("type").jsonPrimitive.content
        // Scans all enum values on every call and needs an exact match of the whole path.
        val event = WebSocketEvent.values().firstOrNull { it.eventPath == path }
            ?: throw IllegalArgumentException("unknown room node event $path")
        // A missing payload and an explicit JSON null both give an event with a null payload, not
        // an empty JsonPayload.
        val payload = json["payload"]?.takeIf { it != JsonNull }
        // Events with an entry in models are decoded into that model, and a decoding error
        // propagates to the caller. Events without an entry get the raw JSON wrapped in
        // JsonPayload.
        return InboundEvent(event, payload?.let { models[event]?.let { model -> payloadJson.decodeFromJsonElement(model, it) } ?: JsonPayload(it) })
    }

    /**
     * Extra keys in a server payload are skipped, but required model fields that are missing still
     * make decoding fail.
     */
    private val payloadJson = Json { ignoreUnknownKeys = true }

    /**
     * Several events share one model, for example PEER_MUTED and PEER_UNMUTED, and the five stage
     * events. An event left out of this table reaches its handlers as JsonPayload, so adding a
     * model means adding its entry here.
     */
    private val models: Map<WebSocketEvent, KSerializer<out InboundPayload>> = mapOf(
        WebSocketEvent.WEB_SOCKET_JOIN_ROOM to JoinRoomModel.serializer(),
        WebSocketEvent.WEB_SOCKET_PEER_JOINED to PeerUserEvent.serializer(),
        WebSocketEvent.WEB_SOCKET_PEER_LEFT to PeerLeftEvent.serializer(),
        WebSocketEvent.WEB_SOCKET_SELECTED_PEERS to SelectedPeersEvent.serializer(),
        WebSocketEvent.WEB_SOCKET_PEER_PINNED to PeerPinnedModel.serializer(),
        WebSocketEvent.WEB_SOCKET_ACTIVE_SPEAKER to ActiveSpeakerModel.serializer(),
        WebSocketEvent.WEB_SOCKET_PEER_MUTED to PeerMuteModel.serializer(),
        WebSocketEvent.WEB_SOCKET_PEER_UNMUTED to PeerMuteModel.serializer(),
        WebSocketEvent.WEB_SOCKET_PAUSE_CONSUMER to ConsumerClosedModel.serializer(),
        WebSocketEvent.WEB_SOCKET_CLOSE_CONSUMER to ConsumerClosedModel.serializer(),
        WebSocketEvent.WEB_SOCKET_RESUME_CONSUMER to ConsumerUnmutedModel.serializer(),
        WebSocketEvent.WEB_SOCKET_PRODUCER_CLOSED to ProducerClosedModel.serializer(),
        WebSocketEvent.WEB_SOCKET_ROOM_MESSAGE to RoomMessageModel.serializer(),
        WebSocketEvent.WEB_SOCKET_GET_PAGE to GetPageResponse.serializer(),
        WebSocketEvent.WEB_SOCKET_ON_POLL to PollPayloadModel.serializer(),
        WebSocketEvent.WEB_SOCKET_ON_POLLS to PollsMapModel.serializer(),
        WebSocketEvent.WEB_SOCKET_ROOM_STATE to WebSocketRoomStateModel.serializer(),
        WebSocketEvent.WEB_SOCKET_PLUGIN_ENABLED to WebSocketPluginEnabled.serializer(),
        WebSocketEvent.WEB_SOCKET_PLUGIN_DISABLED to WebSocketPluginDisabled.serializer(),
        WebSocketEvent.WEB_SOCKET_PLUGIN_EVENT to WebSocketPluginEvent.serializer(),
        WebSocketEvent.WEB_SOCKET_PLUGIN_DATA to WebSocketPluginEvent.serializer(),
        WebSocketEvent.WEB_SOCKET_REQUEST_TO_JOIN_STAGE_PEER_ADDED to WebSocketWebinarRequestToJoinPeerAdded.serializer(),
        WebSocketEvent.WEB_SOCKET_REQUEST_TO_JOIN_STAGE_PEER_WITHDRAWN to WebSocketWebinarStagePeer.serializer(),
        WebSocketEvent.WEB_SOCKET_PEER_ADDED_TO_STAGE to WebSocketWebinarStagePeer.serializer(),
        WebSocketEvent.WEB_SOCKET_PEER_REJECTED_TO_JOIN_STAGE to WebSocketWebinarStagePeer.serializer(),
        WebSocketEvent.WEB_SOCKET_PEER_REMOVED_FROM_STAGE to WebSocketWebinarStagePeer.serializer(),
        WebSocketEvent.WEB_SOCKET_PEER_STARTED_PRESENTING to WebSocketWebinarStagePeer.serializer(),
        WebSocketEvent.WEB_SOCKET_PEER_STOPPED_PRESENTING to WebSocketWebinarStagePeer.serializer(),
        WebSocketEvent.WEB_SOCKET_ON_CHAT_MESSAGE to SocketChatMessage.serializer(),
        WebSocketEvent.WEB_SOCKET_ON_CHAT_MESSAGES to SocketChatMessages.serializer(),
    )
}
