package app.plugins

import app.plugin.Plugin
import common.RoomResult
import kotlinx.serialization.json.JsonObject

/** The plugin host that a plugin is attached to: activation, deactivation and file requests. */
interface PluginHost {
    suspend fun onFileRequest(plugin: Plugin)

    suspend fun activatePlugin(pluginId: String, autoStart: Boolean): RoomResult<Unit, Exception>

    suspend fun deactivatePlugin(pluginId: String): RoomResult<Unit, Exception>
}

/** The bridge a plugin's content sends its requests through. */
interface PluginHostBridge {
    suspend fun onPluginMessage(pluginId: String, message: PluginMessage)
}

/** Told once the room is joined. */
interface RoomJoinListener {
    fun onRoomJoined()
}

/** Holds the one RoomJoinListener that the room join is forwarded to. */
interface RoomJoinListenerStore {
    fun setListener(listener: RoomJoinListener)

    fun clearListener()
}

/** A request from a plugin's content. */
data class PluginMessage(val payload: JsonObject)

/** An event for a plugin's content. */
data class PluginEvent(val payload: JsonObject)
