package payment

/**
 * STAND-IN for the payment gateway and the app store's billing service, which cannot be had here.
 * Every payment answers unpaid; only a test's own call to setPaidForTest makes it answer paid.
 */
object BillingService {

    private var paid = false

    /** For tests only: whether the next payments answer paid. */
    fun setPaidForTest(value: Boolean) {
        paid = value
    }

    /** Asks for [amount] for [item], through the app store (true) or the gateway (false); true once paid. */
    fun pay(item: String, amount: Double, viaStore: Boolean): Boolean = paid
}
