package app.plugin

import app.plugins.PluginHostBridge
import app.plugins.PluginHost
import app.plugins.PluginEvent
import common.RoomResult
import kotlinx.serialization.json.JsonObject

/**
 * A meeting plugin as the room's plugin host holds it: attached to the host, enabled with its
 * config while the room has it active, and handing the room's events for it to its content
 * through [send] (the plugin's page) while enabled.
 */
class Plugin(
    val id: String,
    val name: String,
    val picture: String,
    private val send: (JsonObject) -> Unit = {},
) {
    var host: PluginHost? = null
        private set
    var bridge: PluginHostBridge? = null
        private set
    var config: String? = null
        private set

    fun attachHost(host: PluginHost) {
        this.host = host
    }

    fun bindHost(bridge: PluginHostBridge) {
        this.bridge = bridge
    }

    fun isEnabled() = config != null

    suspend fun enable(config: String): RoomResult<Unit, Exception> {
        this.config = config
        return RoomResult.Success(Unit)
    }

    suspend fun disable(): RoomResult<Unit, Exception> {
        if (config == null) return RoomResult.Failure(IllegalStateException("plugin $id is not enabled"))
        config = null
        return RoomResult.Success(Unit)
    }

    fun onEvent(event: PluginEvent) {
        if (isEnabled()) send(event.payload)
    }

    fun dispose() {
        config = null
        host = null
        bridge = null
    }
}
