package us.zoom.libtools.utils

import android.os.Build

object ZmOsUtils {
    /** Android 13 (Tiramisu) or later. */
    @JvmStatic
    fun isAtLeastT(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
}
