package pluginevents

import pluginsdk.Plugin

/** Hears the meeting's plugins change; each callback does nothing unless overridden. */
interface PluginEventBase {
    fun onPluginActivated(plugin: Plugin) {}

    fun onPluginDeactivated(plugin: Plugin) {}

    fun onPluginUpdated(plugin: Plugin) {}
}
