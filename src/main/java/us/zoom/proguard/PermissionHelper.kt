package us.zoom.proguard

import android.Manifest
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import us.zoom.libtools.utils.ZmOsUtils

/** The permission that reading the user's images needs: READ_MEDIA_IMAGES from Android 13 on, else storage. */
object PermissionHelper {
    private fun imagePermission(): String =
        if (ZmOsUtils.isAtLeastT()) Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.WRITE_EXTERNAL_STORAGE

    @JvmStatic
    fun hasImagePermission(fragment: Fragment): Boolean =
        ContextCompat.checkSelfPermission(fragment.requireContext(), imagePermission()) == PackageManager.PERMISSION_GRANTED

    /**
     * True when the permission is held. Otherwise it is requested with requestCode, the result
     * arrives in the fragment's onRequestPermissionsResult, and this returns false.
     */
    @JvmStatic
    fun checkPermission(fragment: Fragment, requestCode: Int): Boolean {
        if (hasImagePermission(fragment)) return true
        @Suppress("DEPRECATION")
        fragment.requestPermissions(arrayOf(imagePermission()), requestCode)
        return false
    }
}
