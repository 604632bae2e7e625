package us.zoom.proguard

import android.util.Log

/** Reports a state that should not happen, without stopping the program. */
object DebugAssert {
    @JvmStatic
    fun fail(message: String) {
        Log.e("DebugAssert", message)
    }
}
