package app.files

import app.hive2.Permission

interface PermissionRequester {
    fun requestPermissions(
        permissions: List<Permission>,
        onPermissionsGranted: () -> Unit,
        onPermissionsDenied: () -> Unit
    ): Boolean

    /**
     * Default does nothing and returns false; neither callback is ever invoked unless overridden.
     */
    fun requestAllPermissions(
        onPermissionsGranted: () -> Unit,
        onPermissionsDenied: () -> Unit
    ): Boolean = false

    fun isEnabled(): Boolean

    fun hasPermission(permission: Permission): Boolean

    fun requestPermission(
        onPermissionsGranted: () -> Unit,
        onPermissionsDenied: () -> Unit
    ): Boolean = false
}
