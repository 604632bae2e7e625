/*
 * Stand-in for the app store's billing service, which cannot be had here. It charges nothing: every
 * purchase answers unpaid, unless a test itself has marked the product as paid.
 */
package billing

import androidx.annotation.VisibleForTesting

object StoreBilling {
    private val paid = mutableSetOf<String>()

    /** Asks the store to charge for the product; true only when it was paid. */
    @JvmStatic
    fun purchase(productId: String): Boolean = synchronized(paid) { productId in paid }

    /** For a test's own use only: the store will answer paid for this product. */
    @VisibleForTesting
    @JvmStatic
    fun markPaidForTest(productId: String) = synchronized(paid) { paid += productId }
}
