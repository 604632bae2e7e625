package app.permissions

/** Whether the local user may activate and deactivate the room's plugins. */
interface PluginsPermissions {
    fun canActivate(): Boolean

    fun canDeactivate(): Boolean
}
