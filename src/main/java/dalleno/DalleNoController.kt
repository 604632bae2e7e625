/*
 * Connects plugins run by the inherited PluginsController to the room node socket, in both
 * directions. Socket events that enable, disable or carry data for a plugin are each handled in a
 * coroutine launched on the controller's scope. Each one either changes the plugin's local state
 * or is forwarded to the plugin named in its payload. Messages from a plugin are either relayed to
 * the socket, with the reply sent back, or answered from a fresh GET_ROOM_STATE snapshot.
 * Room-state participants count as plugins, keyed by peerId, and are checked against the inherited
 * activePlugins map. Init subscribes to the socket and registers this controller as the room-join
 * listener, and disposePlugins removes that listener before the base disposal runs.
 */
package dalleno

import app.hive2.MediaEventRegistry
import app.plugins.PluginMessage
import app.plugins.PluginsController
import app.plugins.RoomJoinListenerStore
import events.InboundEvent
import inbound.WebSocketPluginDisabled
import inbound.WebSocketPluginEnabled
import inbound.WebSocketPluginEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import meeting.signaling.RoomMethod
import meeting.signaling.WebSocketEvent
import outbound.WebSocketRoomStateModel
import app.permissions.PluginsPermissions
import app.plugin.Plugin
import common.RoomResult
import socket.SocketClient
import socket.SocketEventHandler
import socket.SocketIoMessageResponseParser

class DalleNoController(
  private val json: Json,
  private val roomNodeSocket: SocketClient,
  private val socketIoMessageResponseParser: SocketIoMessageResponseParser,
  private val selfParticipantId: String,
  scope: CoroutineScope,
  selfPluginsPermissions: PluginsPermissions,
  pluginsInternalRoomJoinListenerStore: RoomJoinListenerStore,
  flutterNotifier: MediaEventRegistry,
  plugins: List<Plugin>,
) : PluginsController(
  scope,
  selfPluginsPermissions,
  pluginsInternalRoomJoinListenerStore,
  flutterNotifier,
  plugins,
) {
  /**
   * Launches a new coroutine for each event, so handle returns before handleSocketEvent finishes
   * and slow handling of one event does not block delivery of the next.
   */
  private val socketEventListener = object : SocketEventHandler {
    override suspend fun handle(event: InboundEvent) {
      scope.launch {
        handleSocketEvent(event)
      }
    }
  }

  /**
   * Property initializers run in declaration order, so socketEventListener already exists when
   * these subscriptions pass it to the socket.
   */
  init {
    subscribeToSocketEvents()
    pluginsInternalRoomJoinListenerStore.setListener(this)
  }

  /**
   * All four plugin events share one listener, and handleSocketEvent sorts them by event.event.
   */
  private fun subscribeToSocketEvents() {
    roomNodeSocket.subscribe(
      WebSocketEvent.WEB_SOCKET_PLUGIN_ENABLED,
      socketEventListener,
    )
    roomNodeSocket.subscribe(
      WebSocketEvent.WEB_SOCKET_PLUGIN_DISABLED,
      socketEventListener,
    )
    roomNodeSocket.subscribe(
      WebSocketEvent.WEB_SOCKET_PLUGIN_DATA,
      socketEventListener,
    )
    roomNodeSocket.subscribe(
      WebSocketEvent.WEB_SOCKET_PLUGIN_EVENT,
      socketEventListener,
    )
  }

  /**
   * Each cast assumes the event carries its matching payload class; a mismatch throws
   * ClassCastException inside the launched coroutine. Any event other than these four is ignored.
   */
  private suspend fun handleSocketEvent(event: InboundEvent) {
    when (event.event) {
      WebSocketEvent.WEB_SOCKET_PLUGIN_ENABLED -> {
        handlePluginEnabled(event.payload as WebSocketPluginEnabled)
      }

      WebSocketEvent.WEB_SOCKET_PLUGIN_DISABLED -> {
        handlePluginDisabled(event.payload as WebSocketPluginDisabled)
      }

      // Data and event messages are handled the same way and differ only in the eventPath that
      // becomes the forwarded "type".
      WebSocketEvent.WEB_SOCKET_PLUGIN_DATA -> {
        handlePluginEventPayload(event.event.eventPath, event.payload as WebSocketPluginEvent)
      }

      WebSocketEvent.WEB_SOCKET_PLUGIN_EVENT -> {
        handlePluginEventPayload(event.event.eventPath, event.payload as WebSocketPluginEvent)
      }

      else -> {}
    }
  }

  /**
   * The plugin's current state is not checked here, so every disabled event reaches
   * disablePluginLocallyAndNotify.
   */
  private suspend fun handlePluginDisabled(event: WebSocketPluginDisabled) {
    val pluginId = event.pluginId
    disablePluginLocallyAndNotify(pluginId)
  }

  /**
   * An event with a blank userId is dropped. Otherwise the plugin is enabled only if it is not
   * already enabled: a missing entry gives null, and null != true, so enabling goes ahead.
   */
  private suspend fun handlePluginEnabled(event: WebSocketPluginEnabled) {
    val userId = event.userId
    if (userId.isBlank()) {
      return
    }
    val pluginId = event.pluginId
    if (activePlugins[pluginId]?.isEnabled() != true) {
      enablePluginLocallyAndNotify(pluginId, userId)
    }
  }

  // Wraps the socket payload with its event path and hands it to the plugin named by its "id"
  private fun handlePluginEventPayload(eventPath: String, event: WebSocketPluginEvent) {
    // A payload without "id" is dropped without notice. If "id" is present but is not a JSON
    // primitive, jsonPrimitive throws.
    val pluginId = event.payload["id"]?.jsonPrimitive?.content ?: return
    sendEventToPlugin(
      pluginId, buildJsonObject {
        put("type", eventPath)
        put("payload", event.payload)
      }
    )
  }

  /**
   * Reconciles local plugins with the room. It first disables each active plugin whose id is
   * absent from the participants' peerIds, then calls enable for every participant, including ones
   * that are already enabled.
   */
  override suspend fun loadActivePlugins() {
    val response = socketIoMessageResponseParser.parse(
      roomNodeSocket.sendMessage(RoomMethod.GET_ROOM_STATE, null)
    )
    val roomState = (response.payload as WebSocketRoomStateModel).roomState

    val peerIds = roomState.participants.map { it.peerId }.toSet()

    // The keys are copied before looping, so the loop never iterates the live key set while
    // disablePluginLocallyAndNotify may change the map.
    activePlugins.keys.toList().forEach { pluginId ->
      if (!peerIds.contains(pluginId)) {
        disablePluginLocallyAndNotify(pluginId)
      }
    }

    roomState.participants.forEach {
      val pluginId = it.peerId
      // A participant with a null userId is enabled with an empty userId.
      val userId = it.userId ?: ""
      enablePluginLocallyAndNotify(pluginId, userId)
    }
  }

  /**
   * Removes the listener registered in init before the base class disposes the plugins.
   */
  override suspend fun disposePlugins() {
    pluginsInternalRoomJoinListenerStore.clearListener()
    super.disposePlugins()
  }

  /**
   * Returns Failure only when sending throws or the reply cannot be decoded as PluginResponse. A
   * decoded reply with success false is only logged and still yields Success(Unit).
   */
  override suspend fun startPlugin(pluginId: String, staggered: Boolean): RoomResult<Unit, Exception> {
    val data = buildJsonObject {
      put("id", pluginId)
      put("staggered", staggered)
    }
    val res = try {
      roomNodeSocket.sendMessage(
        RoomMethod.ADD_ROOM_PLUGIN, data
      )
    } catch (e: Exception) {
      logger.error("PluginsController::addPlugin::socket error", e)
      return RoomResult.Failure(e)
    }
    val parsedRes = try {
      json.decodeFromString<PluginResponse>(res)
    } catch (e: Exception) {
      logger.error("PluginsController::addPlugin::response parse error", e)
      return RoomResult.Failure(e)
    }
    if (parsedRes.success) {
      logger.info("PluginsController::addPlugin::success")
    } else {
      logger.warn("PluginsController::addPlugin::err response")
    }
    return RoomResult.Success(Unit)
  }

  /**
   * Same contract as startPlugin: socket and parse errors become Failure, while an unsuccessful
   * but parseable reply is logged and returned as Success(Unit).
   */
  override suspend fun deactivatePluginRemote(pluginId: String): RoomResult<Unit, Exception> {
    val data = buildJsonObject {
      put("id", pluginId)
    }
    val res = try {
      roomNodeSocket.sendMessage(
        RoomMethod.REMOVE_ROOM_PLUGIN, data
      )
    } catch (e: Exception) {
      logger.error("PluginsController::removePlugin::socket error", e)
      return RoomResult.Failure(e)
    }
    val parsedRes = try {
      json.decodeFromString<PluginResponse>(res)
    } catch (e: Exception) {
      logger.error("PluginsController::removePlugin::response parse error", e)
      return RoomResult.Failure(e)
    }
    if (parsedRes.success) {
      logger.info("PluginsController::removePlugin::success")
    } else {
      logger.warn("PluginsController::removePlugin::err response")
    }
    return RoomResult.Success(Unit)
  }

  /**
   * The body runs in the controller scope's coroutine context. A message whose "type" is missing
   * or not listed does nothing, and each return@withContext ends the handling without replying to
   * the plugin.
   */
  override suspend fun onPluginMessage(pluginId: String, message: PluginMessage) {
    withContext(scope.coroutineContext) {
      val payload = message.payload
      val type = payload["type"]?.jsonPrimitive?.content

      when (type) {
        "storePluginData",
        "getPluginData",
        "enablePluginForUser",
        "disablePluginForUser",
        "enablePluginForAll",
        "pluginEvent",
        "chatMessage",
        -> {
          // those types of event are sent to the room node socket and its reply goes back to the plugin
          val response = roomNodeSocket.sendEvent(payload)
          // The socket reply must parse as a JSON object, otherwise jsonObject throws and the
          // plugin gets no reply.
          sendEventToPlugin(pluginId, json.parseToJsonElement(response).jsonObject)
        }

        "getRoomState" -> {
          // Every room-state query fetches a new snapshot; nothing is cached between messages.
          val response = socketIoMessageResponseParser.parse(
            roomNodeSocket.sendMessage(RoomMethod.GET_ROOM_STATE, null)
          )
          val roomState = (response.payload as WebSocketRoomStateModel).roomState
          // The plugin is looked up as the participant whose peerId equals pluginId, and that
          // participant's userId is treated as the initiator's. If it is missing, no reply is
          // sent.
          val participant = roomState.participants.find { it.peerId == pluginId }
          val pluginInitiatorUserId = participant?.userId ?: return@withContext

          // The initiator's peer is the first peer with that userId. If none exists, the request
          // goes unanswered.
          val pluginInitiatorPeerId = roomState.peers.find { it.userId == pluginInitiatorUserId }?.peerId ?: return@withContext

          sendEventToPlugin(
            pluginId, buildJsonObject {
              put("type", "websocket/get-room-state")
              putJsonObject("payload") {
                // The request's own payload fields are copied first, so the fixed keys written
                // after them replace same-named ones. For example, {"reqId":1,"roomName":"x"}
                // comes back with reqId 1 but with the real roomName.
                payload["payload"]?.jsonObject?.forEach {
                  put(it.key, it.value)
                }

                put("roomName", roomState.roomName)
                put("pluginInitiatorPeerId", pluginInitiatorPeerId)
                put("pluginInitiatorUserId", pluginInitiatorUserId)
                put("peers", json.encodeToJsonElement(roomState.peers))
                put("displayTitle", roomState.displayTitle)
                put("roomUUID", roomState.roomUuid)
                // currentPeer is this client's participant id, not the plugin's peer id.
                put("currentPeer", selfParticipantId)
              }
            }
          )
        }

        "getJoinedPeers" -> {
          val response = socketIoMessageResponseParser.parse(
            roomNodeSocket.sendMessage(RoomMethod.GET_ROOM_STATE, null)
          )
          // Only the peers list is used, serialized with the injected Json instance.
          val peers = (response.payload as WebSocketRoomStateModel).roomState.peers

          sendEventToPlugin(
            pluginId, buildJsonObject {
              put("type", "websocket/get-joined-peers")
              putJsonObject("payload") {
                payload["payload"]?.jsonObject?.forEach {
                  put(it.key, it.value)
                }

                put("peers", json.encodeToJsonElement(peers))
              }
            }
          )
        }

        "getPluginInitiatorId" -> {
          val response = socketIoMessageResponseParser.parse(
            roomNodeSocket.sendMessage(RoomMethod.GET_ROOM_STATE, null)
          )
          val roomState = (response.payload as WebSocketRoomStateModel).roomState
          val participant = roomState.participants.find { it.peerId == pluginId }
          val pluginInitiatorUserId = participant?.userId ?: return@withContext

          val pluginInitiatorPeerId = roomState.peers.find { it.userId == pluginInitiatorUserId }?.peerId ?: return@withContext

          sendEventToPlugin(
            pluginId, buildJsonObject {
              put("type", "websocket/get-plugin-initiator-peer-id")
              putJsonObject("payload") {
                payload["payload"]?.jsonObject?.forEach {
                  put(it.key, it.value)
                }

                put("pluginInitiatorPeerId", pluginInitiatorPeerId)
              }
            }
          )
        }

        "getPluginInitiatorUserId" -> {
          // Unlike getPluginInitiatorId, this needs only the participant's userId and does not
          // require a matching peer.
          val response = socketIoMessageResponseParser.parse(
            roomNodeSocket.sendMessage(RoomMethod.GET_ROOM_STATE, null)
          )
          val roomState = (response.payload as WebSocketRoomStateModel).roomState
          val participant = roomState.participants.find { it.peerId == pluginId }
          val pluginInitiatorUserId = participant?.userId ?: return@withContext

          sendEventToPlugin(
            pluginId, buildJsonObject {
              put("type", "websocket/get-plugin-initiator-user-id")
              putJsonObject("payload") {
                payload["payload"]?.jsonObject?.forEach {
                  put(it.key, it.value)
                }

                put("pluginInitiatorUserId", pluginInitiatorUserId)
              }
            }
          )
        }

        "getPeerInfo" -> {
          // Falls back to this client's participant id when the request names no peerId or its
          // payload is not an object.
          val peerId = payload["payload"]?.jsonObject?.get("peerId")?.jsonPrimitive?.content
            ?: selfParticipantId

          val response = roomNodeSocket.sendEvent(
            buildJsonObject {
              put("type", "getPeerInfo")
              putJsonObject("payload") {
                payload["payload"]?.jsonObject?.forEach {
                  put(it.key, it.value)
                }
                // Written after the copied fields so the resolved peerId, including the fallback,
                // is the one the socket sees.
                put("peerId", peerId)
              }
            }
          )
          sendEventToPlugin(pluginId, json.parseToJsonElement(response).jsonObject)
        }

        "pluginEventToParent" -> {
          // Messages from a plugin that is not in activePlugins are ignored.
          val plugin = activePlugins[pluginId] ?: return@withContext

          // A safe cast, so a payload that is a string, array or other non-object counts as
          // missing and is only logged.
          val pluginPayload = payload["payload"] as? JsonObject

          if (pluginPayload == null) {
            logger.info("PluginsController::onPluginMessage pluginEventToParent::payload is null")
            return@withContext
          }

          sendCustomPluginEventToParent(plugin, pluginPayload)
        }
      }
    }
  }
}
