package socket

import common.RoomError
import common.RoomResult
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import meeting.signaling.RoomMethod
import meeting.signaling.WebSocketEvent

/**
 * The room node client: socket.io requests by RoomMethod, answered through the ack, and server
 * messages dispatched by WebSocketEvent. Callers name some calls differently; those names are kept
 * below and lead to the same calls.
 */
interface SocketClient {
    fun addConnectionListener(listener: SocketIoListener)

    fun addMessageEventListener(event: WebSocketEvent, listener: SocketEventHandler)

    /** The reply's payload model; an unknown T fails where the caller uses it. */
    suspend fun <T> sendMessageParsed(method: RoomMethod, payload: JsonElement?): T

    /** Sends the message as given and returns the reply's text. */
    suspend fun sendMessageSyncGeneric(message: JsonObject): String

    /** The reply's text, or a RoomError when the reply is empty or does not come in time. */
    suspend fun sendPacket(method: RoomMethod, payload: JsonElement?): RoomResult<String, RoomError>

    suspend fun connect()

    fun disconnect()

    /** Builds a new socket for the peer id; connect() connects it. */
    fun joinRoom(peerId: String)

    /** Sends without waiting for the reply. */
    suspend fun sendMessageAsync(method: RoomMethod, payload: JsonElement?)

    /** The reply's text; throws when the reply is empty. */
    suspend fun sendMessage(method: RoomMethod, payload: JsonElement?): String

    fun addEventListener(listener: SocketIoListener) = addConnectionListener(listener)

    fun addMessageListener(event: WebSocketEvent, listener: SocketEventHandler) = addMessageEventListener(event, listener)

    fun addListener(event: WebSocketEvent, listener: SocketEventHandler) = addMessageEventListener(event, listener)

    fun registerHandler(event: WebSocketEvent, listener: SocketEventHandler) = addMessageEventListener(event, listener)

    fun addEventHandler(event: WebSocketEvent, listener: SocketEventHandler) = addMessageEventListener(event, listener)

    fun subscribe(event: WebSocketEvent, listener: SocketEventHandler) = addMessageEventListener(event, listener)

    suspend fun sendRequest(method: RoomMethod, payload: JsonElement?) = sendMessage(method, payload)

    suspend fun sendPrimitiveRequest(method: RoomMethod, payload: JsonPrimitive) = sendMessage(method, payload)

    suspend fun send(method: RoomMethod, payload: JsonObject) = sendMessageAsync(method, payload)

    suspend fun sendEvent(message: JsonObject): String = sendMessageSyncGeneric(message)

    suspend fun request(method: RoomMethod, payload: JsonElement?): RoomResult<String, RoomError> = sendPacket(method, payload)

    fun setPeerId(peerId: String) = joinRoom(peerId)

    suspend fun rejoin() = connect()
}
