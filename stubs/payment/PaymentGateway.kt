package payment

/**
 * STAND-IN for the payment gateway that takes direct payments, which cannot be had here. Every
 * payment answers unpaid; only a test's own call to setPaidForTest makes it answer paid.
 */
object PaymentGateway {

    private var paid = false

    /** For tests only: whether the next payments answer paid. */
    fun setPaidForTest(value: Boolean) {
        paid = value
    }

    /** Asks the gateway to charge [amount] for the product; true only when it was paid. */
    fun pay(productId: String, amount: Double): Boolean = paid
}
