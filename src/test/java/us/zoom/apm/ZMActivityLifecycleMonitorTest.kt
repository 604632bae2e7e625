/*
 * Checks that the JVM-wide ZMActivityLifecycleMonitor reports foreground when the first activity
 * starts and background when the last started one stops, with firstCall true only on an activity's
 * first start. The callback records only start, stop, foreground and background events as strings.
 * Before each test the monitor's private startedActivities map is cleared through reflection and
 * the callback is registered; after each test the callback is removed.
 */
package us.zoom.apm

import android.app.Activity
import android.os.Bundle
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import us.zoom.proguard.ActivityLifecycleCallback
import java.util.WeakHashMap

@RunWith(RobolectricTestRunner::class)
class ZMActivityLifecycleMonitorTest {

    private val events = mutableListOf<String>()
    private val callback = object : ActivityLifecycleCallback {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?, firstCall: Boolean) {}
        override fun onActivityStarted(activity: Activity, firstCall: Boolean) { events += "started ${activity.title} $firstCall" }
        override fun onActivityResumed(activity: Activity, firstCall: Boolean) {}
        override fun onActivityPaused(activity: Activity, firstCall: Boolean) {}
        override fun onActivityStopped(activity: Activity, firstCall: Boolean) { events += "stopped ${activity.title}" }
        override fun onActivityDestroyed(activity: Activity) {}
        override fun onForeground(activity: Activity) { events += "foreground ${activity.title}" }
        override fun onBackground() { events += "background" }
    }

    @Before
    fun forgetActivitiesOfEarlierTests() {
        // The monitor is one object for the JVM while each test gets a new application.
        val field = ZMActivityLifecycleMonitor::class.java.getDeclaredField("startedActivities")
        field.isAccessible = true
        (field.get(ZMActivityLifecycleMonitor) as WeakHashMap<*, *>).clear()
        ZMActivityLifecycleMonitor.addCallback(callback)
        // The same callback is added twice, yet the expected list holds each event once, so adding
        // a duplicate must not double delivery.
        ZMActivityLifecycleMonitor.addCallback(callback)
    }

    @After
    fun removeCallback() {
        ZMActivityLifecycleMonitor.removeCallback(callback)
    }

    @Test
    fun foregroundOnTheFirstStartAndBackgroundWhenTheLastStops() {
        val first = Robolectric.buildActivity(Activity::class.java).create()
        first.get().title = "A"
        val second = Robolectric.buildActivity(Activity::class.java).create()
        second.get().title = "B"
        first.start()
        second.start()
        first.stop()
        second.stop()
        // A's second start has firstCall false, and because no activity was started at that point,
        // foreground is reported again.
        first.restart()
        assertEquals(
            listOf(
                "started A true", "foreground A", "started B true", "stopped A", "stopped B", "background",
                "started A false", "foreground A"
            ),
            events
        )
    }
}
