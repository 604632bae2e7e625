/*
 * Declares how callers ask for runtime permissions: each request returns a Boolean and reports its
 * outcome through a granted or denied callback. The microphone and camera helpers each build a
 * one-element list and delegate to requestPermissions, so an implementer only needs to supply that
 * method for them.
 */
package app.files

import app.hive2.Permission
import app.hive2.PermissionType

interface PermissionRequester {
    fun requestPermissions(
        permissions: List<Permission>,
        onPermissionsGranted: () -> Unit,
        onPermissionsDenied: () -> Unit
    ): Boolean

    /**
     * Unless overridden, this returns false without calling either callback, and requestPermission
     * below does the same.
     */
    fun requestAllPermissions(
        onPermissionsGranted: () -> Unit,
        onPermissionsDenied: () -> Unit
    ): Boolean = false

    fun shouldRequestBluetoothPermission(): Boolean

    fun hasPermission(permission: Permission): Boolean

    fun requestPermission(
        onPermissionsGranted: () -> Unit,
        onPermissionsDenied: () -> Unit
    ): Boolean = false

    fun requestMicrophonePermission(onPermissionsGranted: () -> Unit, onPermissionsDenied: () -> Unit): Boolean =
        requestPermissions(listOf(Permission(PermissionType.MICROPHONE, false)), onPermissionsGranted, onPermissionsDenied)

    fun requestCameraPermission(onPermissionsGranted: () -> Unit, onPermissionsDenied: () -> Unit): Boolean =
        requestPermissions(listOf(Permission(PermissionType.CAMERA, false)), onPermissionsGranted, onPermissionsDenied)
}
