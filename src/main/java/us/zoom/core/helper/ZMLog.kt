package us.zoom.core.helper

import android.util.Log

/** The app's log, written to Android's log. */
object ZMLog {
    @JvmStatic
    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    @JvmStatic
    fun i(tag: String, msg: String) {
        Log.i(tag, msg)
    }

    @JvmStatic
    fun e(tag: String, t: Throwable, msg: String) {
        Log.e(tag, msg, t)
    }
}
