/*
 * Plugin callbacks with empty defaults, so implementers override only the events they need.
 */
package app.listener

import app.plugin.Plugin

interface PluginListener {
    fun onFileRequested(plugin: Plugin) {}

    fun onPluginAdded(plugin: Plugin) {}

    fun onPluginRemoved(plugin: Plugin) {}

    fun onCustomEvent(plugin: Plugin, eventName: String, data: Any?) {}
}
