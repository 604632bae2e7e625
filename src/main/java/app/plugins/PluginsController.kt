/*
 * Manages a fixed set of plugins for a room. Each plugin is registered by id at construction and
 * given this controller as its host. A plugin joins the active map only after a successful enable
 * and leaves it only after a successful disable, and listeners and the media event registry are
 * told after each change. Activation and deactivation pass a permission check before going to
 * subclass hooks, and subclasses load the active set once the room is joined.
 */
package app.plugins

import base.BaseController
import app.hive2.MediaEventRegistry
import app.hive2.MeetingEvent
import helpers.JsonValueConverter
import app.listener.PluginListener
import app.permissions.PluginsPermissions
import app.plugin.Plugin
import common.RoomResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import observability.Logger

abstract class PluginsController(
    protected val scope: CoroutineScope,
    private val selfPluginsPermissions: PluginsPermissions,
    protected val pluginsInternalRoomJoinListenerStore: RoomJoinListenerStore,
    private val flutterNotifier: MediaEventRegistry,
    plugins: List<Plugin>,
) : BaseController<PluginListener>(), PluginHost, PluginHostBridge, RoomJoinListener {
    /**
     * Every plugin passed in at construction, keyed by id; a later plugin with a duplicate id
     * replaces the earlier entry, although both were attached and bound to this host.
     */
    protected val pluginsById: MutableMap<String, Plugin> = mutableMapOf()
    /**
     * Always a subset of pluginsById, since enablePluginLocallyAndNotify only takes plugins from
     * that map.
     */
    protected val activePlugins: MutableMap<String, Plugin> = mutableMapOf()
    protected val logger = Logger

    init {
        plugins.forEach {
            pluginsById[it.id] = it
            it.attachHost(this)
            it.bindHost(this)
        }
    }

    override suspend fun onFileRequest(plugin: Plugin) {
        withContext(scope.coroutineContext) {
            // Only active plugins may forward file requests to listeners
            if (activePlugins.containsKey(plugin.id)) {
                notifyListeners { it.onFileRequested(plugin) }
            }
        }
    }

    override suspend fun activatePlugin(pluginId: String, autoStart: Boolean): RoomResult<Unit, Exception> {
        return withContext(scope.coroutineContext) {
            // A denied check returns Failure without reaching startPlugin, so subclasses never see
            // unpermitted requests.
            if (!selfPluginsPermissions.canActivate()) {
                logger.warn("PluginHostMeeting::activatePlugin::failure permission denied")
                return@withContext RoomResult.Failure(
                    UnsupportedOperationException("Not permitted to activate plugin")
                )
            }
            startPlugin(pluginId, autoStart)
        }
    }

    override fun onRoomJoined() {
        // Launched so the join callback returns at once; a load failure is logged rather than
        // propagated.
        scope.launch {
            try {
                loadActivePlugins()
            } catch (ex: Exception) {
                logger.logException("PluginsController::loadActivePlugins::failure", ex)
            }
        }
    }

    protected abstract suspend fun loadActivePlugins()

    open suspend fun disposePlugins() {
        withContext(scope.coroutineContext) {
            // Disposes every registered plugin, active or not, and leaves activePlugins unchanged.
            pluginsById.values.forEach { it.dispose() }
        }
    }

    protected abstract suspend fun startPlugin(
        pluginId: String,
        autoStart: Boolean
    ): RoomResult<Unit, Exception>

    protected suspend fun disablePluginLocallyAndNotify(pluginId: String) {
        // Unknown or inactive ids are a no-op; if disable fails, the plugin stays active and
        // nobody is notified.
        val plugin = activePlugins[pluginId] ?: return
        val result = plugin.disable()
        if (result is RoomResult.Success) {
            activePlugins.remove(plugin.id)
            notifyListeners { it.onPluginRemoved(plugin) }
            // Emits the whole remaining active list, not just the removed plugin.
            flutterNotifier.emit(MeetingEvent.PluginsLoaded(getActivePluginList()))
        }
    }

    protected abstract suspend fun deactivatePluginRemote(pluginId: String): RoomResult<Unit, Exception>

    protected fun sendCustomPluginEventToParent(plugin: Plugin, eventPayload: JsonObject) {
        val eventRaw = eventPayload["eventName"]
        // A missing eventName drops the event; an eventName that is not a JSON primitive makes
        // jsonPrimitive throw.
        val eventName = eventRaw?.jsonPrimitive?.content
            ?: run {
                logger.error("PluginsController::sendCustomPluginEventToParent::error Event name is null")
                return
            }

        val dataElement = eventPayload["data"]
        // Only an absent key counts as no data; "data": null is a JsonNull element and still goes
        // to the converter.
        if (dataElement == null) {
            notifyListeners { it.onCustomEvent(plugin, eventName, null) }
            return
        }

        // A conversion failure is logged and the whole event is dropped, so listeners get nothing.
        val data = try {
            JsonValueConverter.convert(dataElement)
        } catch (ex: Exception) {
            logger.error("PluginsController::sendCustomPluginEventToParent::error ${ex.message}")
            return
        }

        notifyListeners { it.onCustomEvent(plugin, eventName, data) }
    }

    override suspend fun deactivatePlugin(pluginId: String): RoomResult<Unit, Exception> {
        return withContext(scope.coroutineContext) {
            if (!selfPluginsPermissions.canDeactivate()) {
                logger.warn("PluginHostMeeting::deactivatePlugin::failure permission denied")
                return@withContext RoomResult.Failure(
                    UnsupportedOperationException("Not permitted to deactivate plugin")
                )
            }

            deactivatePluginRemote(pluginId)
        }
    }

    protected suspend fun enablePluginLocallyAndNotify(pluginId: String, config: String) {
        // Unknown ids are ignored; a failed enable leaves the plugin inactive and unannounced.
        val plugin = pluginsById[pluginId] ?: return
        val result = plugin.enable(config)
        if (result is RoomResult.Success) {
            // Enabling an already active id overwrites the entry and announces onPluginAdded
            // again.
            activePlugins[plugin.id] = plugin
            notifyListeners { it.onPluginAdded(plugin) }
            flutterNotifier.emit(MeetingEvent.PluginsLoaded(getActivePluginList()))
        }
    }

    protected fun sendEventToPlugin(pluginId: String, payload: JsonObject) {
        // Events for inactive or unknown ids are dropped silently.
        activePlugins[pluginId]?.onEvent(PluginEvent(payload))
    }

    /**
     * Returns a copy, so callers don't see later activations or removals.
     */
    fun getActivePluginList() = activePlugins.values.toList()

    fun getPluginList() = pluginsById.values.toList()
}
