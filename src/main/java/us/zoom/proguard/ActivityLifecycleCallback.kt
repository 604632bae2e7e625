package us.zoom.proguard

import android.app.Activity
import android.os.Bundle

/** What ZMActivityLifecycleMonitor tells its callbacks; firstCall is true the first time an activity sees that event. */
interface ActivityLifecycleCallback {
    fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?, firstCall: Boolean)
    fun onActivityStarted(activity: Activity, firstCall: Boolean)
    fun onActivityResumed(activity: Activity, firstCall: Boolean)
    fun onActivityPaused(activity: Activity, firstCall: Boolean)
    fun onActivityStopped(activity: Activity, firstCall: Boolean)
    fun onActivityDestroyed(activity: Activity)
    fun onForeground(activity: Activity)
    fun onBackground()
}
