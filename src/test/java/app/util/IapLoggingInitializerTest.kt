package app.util

import com.facebook.appevents.iap.InAppPurchaseActivityLifecycleTracker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IapLoggingInitializerTest {

    /** Whether the library's purchase tracker has looked for a billing service yet. */
    private fun trackerStarted(): Boolean? = InAppPurchaseActivityLifecycleTracker::class.java
        .getDeclaredField("hasBillingService").apply { isAccessible = true }.get(null) as Boolean?

    @Test
    fun loggingStartsOnlyOnceEnabled() {
        IapLoggingInitializer.refresh()
        assertNull(trackerStarted())
        IapLoggingInitializer.enable()
        assertEquals(false, trackerStarted())
    }
}
