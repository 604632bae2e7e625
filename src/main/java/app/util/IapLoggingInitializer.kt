/*
 * Starts in-app purchase event logging once enabled, choosing the logger by billing library
 * version and a feature flag. enable sets a shared AtomicBoolean and then calls refresh, and
 * refresh does nothing until that flag is set. It starts InAppPurchaseAutoLogger when the app's
 * billingclient metadata gives a major version of 2 or more and IapLoggingLib2 is enabled, and
 * otherwise starts the lifecycle tracker. Each method returns early once CrashShieldHandler marks
 * the object as crashing.
 */
package app.util

import android.content.pm.PackageManager
import com.facebook.FacebookSdk
import com.facebook.appevents.iap.InAppPurchaseActivityLifecycleTracker
import com.facebook.appevents.iap.InAppPurchaseAutoLogger
import com.facebook.internal.FeatureManager
import com.facebook.internal.instrument.crashshield.CrashShieldHandler
import java.util.concurrent.atomic.AtomicBoolean

object IapLoggingInitializer {
  /**
   * Shared by enable and refresh; it is set and never cleared here, so after enable every refresh
   * call starts logging again.
   */
  private val enabled = AtomicBoolean(false)

  @JvmStatic
  fun enable() {
    if (CrashShieldHandler.isObjectCrashing(IapLoggingInitializer::class.java)) {
      return
    }
    try {
      enabled.set(true)
      refresh()
    } catch (t: Throwable) {
      CrashShieldHandler.handleThrowable(t, IapLoggingInitializer::class.java)
    }
  }

  @JvmStatic
  fun refresh() {
    if (CrashShieldHandler.isObjectCrashing(IapLoggingInitializer::class.java)) {
      return
    }
    try {
      if (enabled.get()) {
        if (hasBillingVersionTwo() &&
            FeatureManager.isEnabled(FeatureManager.Feature.IapLoggingLib2)) {
          InAppPurchaseAutoLogger.startIapLogging(FacebookSdk.getApplicationContext())
        } else {
          InAppPurchaseActivityLifecycleTracker.startIapLogging()
        }
      }
    } catch (t: Throwable) {
      CrashShieldHandler.handleThrowable(t, IapLoggingInitializer::class.java)
    }
  }

  private fun hasBillingVersionTwo(): Boolean {
    if (CrashShieldHandler.isObjectCrashing(this)) {
      return false
    }
    try {
      val context = FacebookSdk.getApplicationContext()
      val ai =
          context.packageManager.getApplicationInfo(
              context.packageName, PackageManager.GET_META_DATA)
      val versionString = ai.metaData.getString("com.google.android.play.billingclient.version")
      // Only the part before the first dot counts: "4.0.0" gives 4 and passes, "1.2" gives 1 and
      // fails, and a missing key gives null and fails.
      val major = versionString?.split(".", limit = 3)?.get(0)?.toInt()
      return major != null && major >= 2
    } catch (e: Exception) {} catch (t: Throwable) {
      CrashShieldHandler.handleThrowable(t, this)
    }
    return false
  }
}
