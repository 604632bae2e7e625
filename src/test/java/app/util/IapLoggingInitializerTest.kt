package app.util

import com.facebook.appevents.iap.InAppPurchaseActivityLifecycleTracker
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IapLoggingInitializerTest {

    /** Whether the library's purchase tracker has looked for a billing service yet. */
    private fun trackerStarted(): Boolean? = InAppPurchaseActivityLifecycleTracker::class.java
        .getDeclaredField("hasBillingService").apply { isAccessible = true }.get(null) as Boolean?

    @Test
    fun loggingStartsWithTheApp() {
        // The app's start enabled it: the tracker has looked (the billing service is not here).
        assertEquals(false, trackerStarted())
    }
}
