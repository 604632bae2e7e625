/*
 * Keeps a socket connection to a room node. Before `connect` or any send, `init` or `joinRoom`
 * must run, because each builds a query URL and options from the meeting session and assigns the
 * late-initialised socket through `createSocket`. `createSocket` maps socket and manager lifecycle
 * events to `MeetingEvent.StateChanged` emissions and `SocketEvents` state updates. Server
 * messages are parsed on a single dedicated thread, passed to registered listeners, then routed to
 * consumer handling or the kicked flag. Outgoing calls wrap a method name and payload in one JSON
 * object and emit it under the send-message event, awaiting an acknowledgement or not.
 */
package socket

import common.RoomError
import common.RoomErrorCode
import common.RoomResult
import common.ScopedService
import config.RoomNodeConfig
import app.hive2.MeetingComponents
import app.hive2.MeetingEvent
import meeting.signaling.RoomMethod
import meeting.signaling.WebSocketEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import observability.Logger
import models.NewConsumer
import models.ClosedConsumer
import parsing.extractStringContent
import payloads.InboundPayload
import payloads.OutboundEvent
import app.call.ConnectionHandler
import socketlog.SocketLogListener
import socketlog.SocketLogging

class RoomNodeSocketService(val controllerContainer: MeetingComponents) :
    ScopedService(),
    SocketClient {
    /**
     * Reassigned by every `init` and `joinRoom` call, so later sends and `connect` act on the
     * newest socket only.
     */
    private lateinit var socket: RoomNodeSocket
    @Volatile
    private var kicked = false
    /**
     * One thread runs all inbound message coroutines, so parsing and dispatch run in the order
     * they were launched.
     */
    private val scope = CoroutineScope(newSingleThreadContext("SocketSerialScope"))
    private lateinit var roomNodeUrl: String
    /**
     * Set by the manager's "reconnect" event and cleared by the next "connect", which lets that
     * "connect" report itself as a reconnection.
     */
    private var reconnecting = false
    private val socketEvents = SocketEvents()
    /**
     * Example: a method whose name is "join" with payload {"a":1} gives
     * {"type":"join","payload":{"a":1}}; a null method name or null payload drops that field, so
     * both null give {}.
     */
    private fun JsonElement?.toMessage(method: RoomMethod?): JsonObject {
        val fields = hashMapOf<String, JsonElement>()
        method?.methodName?.let { fields["type"] = JsonPrimitive(it) }
        this?.let { fields["payload"] = it }
        return JsonObject(fields)
    }

    private fun createSocket(url: String, socketOptions: Map<String, String>): RoomNodeSocket {
        socket = RoomNodeSocket(url, SocketOptions(socketOptions))
        socket.client().apply {
            on("connect") {
                // The flag is emitted before it is cleared, so listeners see true on the first
                // connect after a reconnect.
                controllerContainer.mediaEventRegistry.emit(MeetingEvent.StateChanged("connect", reconnecting))
                if (reconnecting) {
                    Logger.info("SocketController | Socket Reconnected")
                    reconnecting = false
                } else {
                    Logger.info("SocketController | Socket Connected")
                }
                socketEvents.updateState(SocketIoEvent.Connected)
            }
            on("disconnect") {
                Logger.info("SocketController | Socket Disconnected")
                controllerContainer.mediaEventRegistry.emit(MeetingEvent.StateChanged("disconnect"))

                // The callback argument is cast to String as the reason, and 1000 is always passed
                // as the code.
                socketEvents.updateState(SocketIoEvent.Disconnected(1000, it as String))
            }
            on("error") {
                val error = it as? Exception
                Logger.info("SocketController | Socket Connection error -> ${error?.message ?: "Socket error"}")
                controllerContainer.mediaEventRegistry.emit(MeetingEvent.StateChanged("error"))
            }
            manager().on("reconnect") {
                Logger.info("SocketController | Socket Reconnecting")
                reconnecting = true
                controllerContainer.mediaEventRegistry.emit(MeetingEvent.StateChanged("reconnect"))
                socketEvents.updateState(SocketIoEvent.Reconnecting)
            }
            manager().on("reconnect_attempt") {
                Logger.info("SocketController | Socket Reconnection attempt -> $it")
                controllerContainer.mediaEventRegistry.emit(MeetingEvent.StateChanged("reconnect_attempt"))

                // The manager's attempt argument is cast to Int as the attempt count.
                socketEvents.updateState(SocketIoEvent.ReconnectAttempt(it as Int))
            }
            on("ping") {
                controllerContainer.mediaEventRegistry.emit(MeetingEvent.StateChanged("ping"))
            }
            on("pong") {
                controllerContainer.mediaEventRegistry.emit(MeetingEvent.StateChanged("pong"))
            }
            on("message") {
                controllerContainer.mediaEventRegistry.emit(MeetingEvent.StateChanged("message"))
            }
            // The server's ack callback is passed down so a new-consumer request can be
            // acknowledged only after it has been handled.
            onWithAck("event://server-simple-message") { args, ack ->
                // once kicked, further server messages are ignored
                if (!kicked) {
                    scope.launch {
                        try {
                            // Only the first argument is read; an empty argument list throws here
                            // and ends in the catch below.
                            val res = args.first()
                            val rawMessage =
                                extractStringContent(res)
                            // When no string content can be extracted, the message is skipped
                            // without logging.
                            rawMessage?.let { msg ->
                                val message = controllerContainer.messageParser.parse(msg)
                                Logger.info(message.event.name)
                                // Registered listeners get the message first; internal consumer
                                // and kick handling runs after them.
                                socketEvents.dispatchMessage(message)
                                dispatchEvent(
                                    message.event,
                                    message.payload,
                                    ack,
                                )
                            }
                        } catch (ex: Exception) {
                            // malformed messages are dropped, and logged
                            Logger.error("RoomNodeSocketService::server message dropped", ex)
                        }
                    }
                }
            }
        }

        return socket
    }

    /**
     * Query values are appended without URL encoding, and the key order follows HashMap iteration
     * rather than insertion order.
     */
    private fun buildUrl(
        roomUrlBase: String,
        peerId: String,
        meetingId: String,
        authToken: String,
    ): String {
        // The query's roomURL is the provider's URL for the meeting, whereas the socket options
        // built by `init` and `joinRoom` carry the bare meeting id under the same key.
        val meetingUrl = controllerContainer.platformUtilsProvider.urlProvider.roomUrlFor(meetingId)
        val queryParams = hashMapOf<String, String?>()
        queryParams["roomURL"] = meetingUrl
        queryParams["peerId"] = peerId
        queryParams["authToken"] = authToken
        queryParams["version"] = "0.5.0"
        val map = hashMapOf<String, String?>()
        for (entry in queryParams) map[entry.key] = entry.value
        val urlBuilder = StringBuilder(roomUrlBase)
        if (map.isNotEmpty()) {
            urlBuilder.append("?")
            var index = 0
            for (key in map.keys) {
                urlBuilder.append(key)
                urlBuilder.append("=")
                urlBuilder.append(map[key])
                // The separator goes only between entries: four keys give
                // "?k1=v1&k2=v2&k3=v3&k4=v4".
                if (index < map.keys.size - 1) {
                    urlBuilder.append("&")
                }
                index++
            }
        }
        return urlBuilder.toString()
    }

    private fun onConsumerClosed(stream: ClosedConsumer) {
        (controllerContainer.peerManager as? ConnectionHandler)?.setObserver(stream)
    }

    private suspend fun dispatchEvent(
        event: WebSocketEvent,
        data: InboundPayload?,
        ack: ((Any) -> Unit)?,
    ) {
        // Each payload is cast to the type its event implies; a mismatch throws
        // ClassCastException, which the message handler's catch logs. Every other event is ignored
        // here.
        when (event) {
            WebSocketEvent.WEB_SOCKET_NEW_CONSUMER -> onConsumerNew(data as NewConsumer, ack)
            WebSocketEvent.WEB_SOCKET_CLOSE_CONSUMER -> onConsumerClosed(data as ClosedConsumer)
            WebSocketEvent.WEB_SOCKET_KICKED -> markKicked()
            else -> {}
        }
    }

    private fun markKicked() {
        kicked = true
    }

    /**
     * The room API is told first. The ack, an empty string, is sent only from the handler's
     * completion callback, so no ack is sent when peerManager is not a ConnectionHandler.
     */
    private fun onConsumerNew(request: NewConsumer, ack: ((Any) -> Unit)?) {
        controllerContainer.roomApi.onNewConsumer(request)
        (controllerContainer.peerManager as? ConnectionHandler)?.handleRequest(request) {
            ack?.invoke("")
        }
    }

    /**
     * Registration is launched on the service scope, so the listener may not be attached yet when
     * this returns.
     */
    override fun addConnectionListener(listener: SocketIoListener) {
        serviceScope().launch {
            socketEvents.addConnectionListener(listener)
        }
    }

    override fun addMessageEventListener(event: WebSocketEvent, listener: SocketEventHandler) {
        serviceScope().launch {
            socketEvents.addMessageEventListener(event, listener)
        }
    }

    /**
     * The cast to T is unchecked because of erasure, so a wrong type fails where the caller uses
     * the result, not here.
     */
    override suspend fun <T> sendMessageParsed(method: RoomMethod, payload: JsonElement?): T {
        val message = sendMessage(method, payload)
        return controllerContainer.messageParser.parse(message).payload as T
    }

    /**
     * The object is sent as its string form without the type/payload wrapping, and a null
     * acknowledgement throws.
     */
    override suspend fun sendMessageSyncGeneric(message: JsonObject): String =
        withContext(serviceScope().coroutineContext) {
            socket.emitWithAck(
                OutboundEvent.SEND_MESSAGE.eventName,
                "$message",
            ) ?: throw Exception("Room node response is null")
        }

    /**
     * Forwards socket library log lines to the app Logger at the same level.
     */
    private inner class SocketLogger : SocketLogListener {
        override fun info(message: String) {
            Logger.info(message)
        }

        override fun debug(message: String) {
            Logger.debug(message)
        }

        override fun warn(message: String) {
            Logger.warn(message)
        }

        override fun error(message: String) {
            Logger.error(message)
        }
    }

    /**
     * Unlike `sendMessage`, a null or "NO ACK" response becomes a Failure instead of a thrown
     * exception or a normal string.
     */
    override suspend fun sendPacket(
        method: RoomMethod,
        payload: JsonElement?,
    ): RoomResult<String, RoomError> =
        withContext(serviceScope().coroutineContext) {
            val serverResponse =
                socket.emitWithAck(OutboundEvent.SEND_MESSAGE.eventName, payload.toMessage(method).toString())

            when {
                serverResponse == null ->
                    RoomResult.Failure(
                        RoomError(
                            RoomErrorCode.Get_Socket_Response_Is_Null,
                            "Expected response from server is Null",
                        ),
                    )

                // A response equal to the string "NO ACK" is reported as a timeout.
                serverResponse == "NO ACK" ->
                    RoomResult.Failure(
                        RoomError(
                            RoomErrorCode.Get_Socket_Response_Timeout,
                            "Server is not responding in within given time limit",
                        ),
                    )

                else -> RoomResult.Success(serverResponse)
            }
        }

    suspend fun init(roomNodeConfig: RoomNodeConfig) {
        withContext(serviceScope().coroutineContext) {
            // The peer id is updated first because `buildUrl` below reads it back from the
            // session.
            controllerContainer.meetingSession.updatePeerId(roomNodeConfig.peerId)
            roomNodeUrl = roomNodeConfig.roomNodeUrl
            val builtUrl =
                buildUrl(
                    roomNodeUrl,
                    controllerContainer.meetingSession.peerId,
                    controllerContainer.meetingSession.meetingId,
                    controllerContainer.meetingSession.authToken,
                )
            val options: MutableMap<String, String> = hashMapOf()
            options["roomURL"] = controllerContainer.meetingSession.meetingId
            options["peerId"] = controllerContainer.meetingSession.peerId
            options["authToken"] = controllerContainer.meetingSession.authToken
            options["version"] = "0.5.0"
            socket = createSocket(builtUrl, options)
            // The socket library's logger is installed only after the socket exists.
            SocketLogging.setLogger(SocketLogger())
        }
    }

    override suspend fun connect(): Unit =
        withContext(serviceScope().coroutineContext) {
            // Calling this while already connected does nothing.
            if (!socket.isConnected()) {
                socket.connect()
            }
        }

    override fun disconnect() {
        // Before any socket exists this does nothing, instead of throwing
        // UninitializedPropertyAccessException.
        if (::socket.isInitialized) {
            socket.disconnect()
        }
    }

    /**
     * Creates a new socket for the given peer id with the extra EIO option. It neither disconnects
     * the old socket nor connects the new one, and it leaves the session's peer id unchanged. It
     * needs `roomNodeUrl`, which is set only by `init`.
     */
    override fun joinRoom(peerId: String) {
        val builtUrl =
            buildUrl(
                roomNodeUrl,
                peerId,
                controllerContainer.meetingSession.meetingId,
                controllerContainer.meetingSession.authToken,
            )
        val options: MutableMap<String, String> = hashMapOf()
        options["roomURL"] = controllerContainer.meetingSession.meetingId
        options["peerId"] = peerId
        options["authToken"] = controllerContainer.meetingSession.authToken
        options["version"] = "0.5.0"
        options["EIO"] = "4"
        socket = createSocket(builtUrl, options)
    }

    /**
     * Returns as soon as the emit is launched; there is no acknowledgement and no failure reaches
     * the caller.
     */
    override suspend fun sendMessageAsync(method: RoomMethod, payload: JsonElement?) {
        serviceScope().launch {
            socket.emit(
                OutboundEvent.SEND_MESSAGE.eventName,
                payload.toMessage(method).toString(),
            )
        }
    }

    /**
     * A null acknowledgement throws with the method name; a "NO ACK" string is returned as a
     * normal response.
     */
    override suspend fun sendMessage(method: RoomMethod, payload: JsonElement?): String =
        withContext(serviceScope().coroutineContext) {
            socket.emitWithAck(
                OutboundEvent.SEND_MESSAGE.eventName,
                payload.toMessage(method).toString(),
            ) ?: throw Exception("Room node response for ${method.methodName} is null")
        }
}
