package plugins

import app.listener.PluginListener
import app.plugins.PluginsController
import core.Meeting
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import pluginevents.PluginEventBase
import pluginsdk.Plugin
import app.plugin.Plugin as RoomPlugin

/** The room's plugins as the plugin sheet lists them; none when the meeting has no plugin controller. */
internal val PluginsController?.all: List<Plugin>
    get() = this?.let { controller -> controller.getPluginList().map { SheetPlugin(it, controller) } }.orEmpty()

/** A room plugin as a row of the sheet: active while the room has it enabled; a switch asks the room. */
private class SheetPlugin(private val plugin: RoomPlugin, private val controller: PluginsController) : Plugin {
    override val id: String get() = plugin.id
    override val name: String get() = plugin.name
    override val picture: String get() = plugin.picture
    override val isActive: Boolean get() = plugin.isEnabled()

    override fun activate() {
        scope.launch { controller.activatePlugin(plugin.id, true) }
    }

    override fun deactivate() {
        scope.launch { controller.deactivatePlugin(plugin.id) }
    }

    private companion object {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }
}

/** Tells [listener] of plugins the room enables (activated) and disables (deactivated); returns the bridge to remove. */
internal fun Meeting.addPluginEventsListener(listener: PluginEventBase): PluginListener? {
    val controller = getPlugins() ?: return null
    val bridge = object : PluginListener {
        override fun onPluginAdded(plugin: RoomPlugin) = listener.onPluginActivated(SheetPlugin(plugin, controller))

        override fun onPluginRemoved(plugin: RoomPlugin) = listener.onPluginDeactivated(SheetPlugin(plugin, controller))
    }
    controller.addListener(bridge)
    return bridge
}
