/*
 * Tracks activity lifecycle events app-wide once register() attaches it to the Application, and
 * forwards each event to every listener added through addCallback. For each activity it remembers
 * which events it has already seen, so listeners learn whether an event is the first of its kind
 * for that activity. A weak set of started activities decides app visibility: onForeground goes
 * out when an activity starts while the app was in the background, and onBackground goes out when
 * the last started activity stops. Destroying an activity clears both kinds of state for it.
 */
package us.zoom.apm

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import java.util.WeakHashMap
import us.zoom.core.helper.ZMLog
import us.zoom.proguard.ActivityLifecycleCallback
import us.zoom.proguard.ApmModule

object ZMActivityLifecycleMonitor : ApmModule, Application.ActivityLifecycleCallbacks {

    private const val logTag = "ZMApmLifecycleMonitor"

    /**
     * Keyed by the activity's hash code, each inner map records which events that activity has
     * already delivered.
     */
    private val lifecycleStates: MutableMap<Int, MutableMap<Lifecycle.Event, Boolean>> = mutableMapOf()

    /**
     * Used as a set, with presentMarker as the value for each key; weak keys let an unreachable
     * activity drop out.
     */
    private val startedActivities = WeakHashMap<Activity, Any>()

    private val presentMarker = Any()

    /**
     * Starts true, so the very first activity start reports onForeground.
     */
    private var inBackground = true

    private val callbacks = mutableListOf<ActivityLifecycleCallback>()

    private val mainHandler = Handler(Looper.getMainLooper())

    override val name: String
        get() = "LifecycleMonitor"

    override val version: Int
        get() = 1

    fun refresh() {}

    fun flush() {}

    fun reset() {}

    override fun register(app: Application) {
        app.registerActivityLifecycleCallbacks(this)
    }

    override fun unregister(app: Application) {
        app.unregisterActivityLifecycleCallbacks(this)
    }

    @Synchronized
    fun addCallback(callback: ActivityLifecycleCallback) {
        // A duplicate add is ignored, so a listener never gets the same event twice.
        if (callbacks.contains(element = callback)) {
            return
        }
        callbacks.add(callback)
    }

    @Synchronized
    fun removeCallback(callback: ActivityLifecycleCallback) {
        callbacks.remove(element = callback)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        onLifecycleEvent(activity, Lifecycle.Event.ON_CREATE) { listener, firstCall ->
            listener.onActivityCreated(activity, savedInstanceState, firstCall)
        }
    }

    override fun onActivityStarted(activity: Activity) {
        // True if no activity was started before this one or the flag is still set; with A already
        // started, starting B gives false and sends no onForeground.
        val wasInBackground: Boolean = addStartedActivity(activity) || inBackground

        if (wasInBackground) {
            // The app comes to the foreground
            inBackground = false
        }

        onLifecycleEvent(activity, event = Lifecycle.Event.ON_START) { callback, firstCall ->
            callback.onActivityStarted(activity, firstCall)
            log("onActivityStarted: $activity to $callback isEmpty:$wasInBackground")

            if (wasInBackground) {
                callback.onForeground(activity)
            }
        }
    }

    override fun onActivityResumed(activity: Activity) {
        onLifecycleEvent(activity, Lifecycle.Event.ON_RESUME) { callback, firstCall ->
            callback.onActivityResumed(activity, firstCall)
        }
    }

    override fun onActivityPaused(activity: Activity) {
        onLifecycleEvent(activity, Lifecycle.Event.ON_PAUSE) { callback, firstCall ->
            callback.onActivityPaused(activity, firstCall)
        }
    }

    override fun onActivityStopped(activity: Activity) {
        // With A and B started, stopping A returns false, and stopping B afterwards returns true,
        // which triggers onBackground.
        val isEmpty = removeStartedActivity(activity)

        if (isEmpty) {
            inBackground = true
        }

        onLifecycleEvent(activity, Lifecycle.Event.ON_STOP) { callback, firstCall ->
            callback.onActivityStopped(activity, firstCall)

            if (isEmpty) {
                callback.onBackground()
            }
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {
        // Clearing the entry makes later events under the same hash code count as first calls
        // again.
        lifecycleStates.remove(activity.hashCode())
        startedActivities.remove(activity)

        forEachCallback { listener ->
            listener.onActivityDestroyed(activity)
        }
    }

    // Passes whether this event is seen for the first time for the activity
    private fun onLifecycleEvent(
        activity: Activity, event: Lifecycle.Event, action: (ActivityLifecycleCallback, Boolean) -> Unit
    ) {
        val states = lifecycleStates.getOrPut(activity.hashCode()) { HashMap() }
        // A missing or false entry means first; an activity resumed twice gets true and then
        // false.
        val firstCall = states[event] != true

        if (firstCall) {
            states[event] = true
        }

        forEachCallback { listener ->
            action(listener, firstCall)
        }
    }

    private fun forEachCallback(block: (ActivityLifecycleCallback) -> Unit) {
        // Listeners are called on a copy taken under the lock, so a listener may add or remove
        // callbacks during dispatch without changing the list being iterated.
        val callbacksCopy: MutableList<ActivityLifecycleCallback> = mutableListOf()

        synchronized(this) {
            callbacksCopy.addAll(elements = callbacks)
        }

        for (callback in callbacksCopy) {
            block(callback)
        }
    }

    private fun addStartedActivity(activity: Activity): Boolean {
        // Emptiness is read before the insert, so it reflects the set as it was before this
        // activity started.
        val wasEmpty = startedActivities.isEmpty()
        startedActivities[activity] = presentMarker
        return wasEmpty
    }

    private fun removeStartedActivity(activity: Activity): Boolean {
        startedActivities.remove(activity)
        return startedActivities.isEmpty()
    }

    private fun log(message: String) {
        ZMLog.i(logTag, message)
    }
}
