/*
 * Requests runtime permissions from the activity and learns the outcome by polling the grant state
 * rather than through a result callback. Each Permission is mapped to a manifest name for the
 * running SDK level and the system request is shown. A PermissionPoller started on the main thread
 * then re-checks all of them through hasPermission once a second for 30 seconds and calls exactly
 * one of the two callbacks.
 */
package app.files

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.CountDownTimer
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import app.hive2.Permission
import app.hive2.PermissionType

internal class AndroidPermissions(private val activity: Activity) : PermissionRequester {

    override fun shouldRequestBluetoothPermission(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

    override fun hasPermission(permission: Permission): Boolean {
        return isPermissionGranted(activity, permission)
    }


    /**
     * Always returns true; the user's answer arrives later through exactly one of the two
     * callbacks.
     */
    override fun requestPermissions(permissions: List<Permission>, onPermissionsGranted: () -> Unit, onPermissionsDenied: () -> Unit): Boolean {
        activity.requestPermissions(permissions.map { getPermissionName(it) }.toTypedArray(), 111)

        // the polling timer is started from the main thread
        GlobalScope.launch(Dispatchers.Main) {
            // CountDownTimer delivers its ticks through a Handler on the looper of the thread that
            // creates it. Creating it inside this main-dispatcher coroutine keeps both callbacks
            // on the main thread, whatever thread called requestPermissions.
            startPermissionPolling(permissions, onPermissionsGranted, onPermissionsDenied)
        }
        return true
    }


    private fun startPermissionPolling(permissions: List<Permission>, onPermissionsGranted: () -> Unit, onPermissionsDenied: () -> Unit) {
        PermissionPoller(permissions, onPermissionsGranted, this@AndroidPermissions, onPermissionsDenied).start()
    }

    /**
     * BLUETOOTH maps to BLUETOOTH_CONNECT on API 31+, and STORAGE maps to READ_MEDIA_IMAGES
     * on API 33+.
     */
    private fun getPermissionName(it : Permission) = when(it.type){
        PermissionType.BLUETOOTH -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                android.Manifest.permission.BLUETOOTH_CONNECT
            } else {
                // BLUETOOTH is an install-time permission, so below API 31 the check passes
                // whenever the manifest declares it.
                android.Manifest.permission.BLUETOOTH
            }
        }
        PermissionType.CAMERA ->  android.Manifest.permission.CAMERA
        PermissionType.MICROPHONE -> android.Manifest.permission.RECORD_AUDIO

        PermissionType.STORAGE -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                android.Manifest.permission.READ_MEDIA_IMAGES
            } else {
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
            }
        }
    }


    private fun isPermissionGranted(context: Context, permission: Permission): Boolean {
        return ContextCompat.checkSelfPermission(context, getPermissionName(permission)) == PackageManager.PERMISSION_GRANTED
    }


    /**
     * Checks the requested permissions every second for up to 30 seconds.
     */
    internal class PermissionPoller(
        private val permissions: List<Permission>,
        private val onPermissionsGranted:()-> Unit,
        private val outer: AndroidPermissions,
        private val onPermissionsDenied: () -> Unit) :
        CountDownTimer(30000, 1000) {

        /**
         * onTick runs right after start and then about once a second, so the first check can run
         * before the user has answered the system dialog.
         */
        override fun onTick(millisUntilFinished: Long) {

            val permissionsDenied = mutableListOf<Permission>()
            val permissionsGranted = mutableListOf<Permission>()


            permissions.forEach { permission ->
                val isGranted = outer.hasPermission(permission)

                if (isGranted) { permissionsGranted.add(permission) } else { permissionsDenied.add(permission) }
            }

            //proceed if no permission is denied
            if (permissionsDenied.isEmpty()) {
                onPermissionsGranted()
                // cancel stops further ticks and keeps onFinish from running, so no second
                // callback follows a grant.
                cancel()
            }
        }

        /**
         * Reached only when no tick saw everything granted; this last check still counts a grant
         * made after the final tick.
         */
        override fun onFinish() {
           val permissionsDenied = mutableListOf<Permission>()
            val permissionsGranted = mutableListOf<Permission>()


            permissions.forEach { permission ->
                val isGranted = outer.hasPermission(permission)

                if (isGranted) { permissionsGranted.add(permission) } else { permissionsDenied.add(permission) }
            }

            if (permissionsDenied.isEmpty()) {
                onPermissionsGranted.invoke()
            } else {
                onPermissionsDenied.invoke()
            }
        }
    }
}
