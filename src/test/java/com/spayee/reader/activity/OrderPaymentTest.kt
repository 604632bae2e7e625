/*
 * Runs the payment screens under Robolectric from one JSON order passed in the ORDER extra: order
 * details, the promo-code sheet, the billing screen and the payment summary, plus the
 * report-and-block screen's data binding. Sheets and fragments are found by their tags,
 * PROMO_CODES and PAYMENT_SUMMARY, in the fragment manager that hosts them. The order prices a
 * course at 1000 with 10% tax and a store price of 1400, and offers FIRST at 10% and BEST at 20%,
 * with BEST marked as the best code. Each click is followed by idle, so posted work and binding
 * updates have run.
 */
package com.spayee.reader.activity

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.databinding.DataBindingUtil
import app.library.PromoCodeAdapter
import app.ui.binding.ReportBlockBindingImpl
import com.abhinaytrader.learners.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import payment.PaymentGateway
import payment.PaymentSummaryFragment
import payment.PromoCodeFragment
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class OrderPaymentTest {

    private val order = """{"productId":"p1","title":"Course","currencySymbol":"₹","price":1000,"taxPercent":10,"storePrice":1400,
        "paymentGateway":"UPI","digitalCoin":"coins","bestPromoCode":"BEST","promoCodes":[
        {"code":"FIRST","description":"First order","discountPercent":10},{"code":"BEST","description":"","discountPercent":20}]}"""

    /**
     * PaymentGateway keeps the paid flag across tests, so it is reset after each one to keep a
     * paid run from affecting the next.
     */
    @After
    fun unpaid() = PaymentGateway.setPaidForTest(false)

    /** Runs what is due on the main thread, data-binding frames included. */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    private fun intent(type: Class<*>, json: String = order) =
        Intent(RuntimeEnvironment.getApplication(), type).putExtra("ORDER", json)

    private fun orderScreen(): OrderDetailsActivity =
        Robolectric.buildActivity(OrderDetailsActivity::class.java, intent(OrderDetailsActivity::class.java)).setup().get().also { idle() }

    /**
     * Returns null when no sheet is shown under that tag, which is how a closed sheet is detected.
     */
    private fun promoSheet(host: androidx.fragment.app.FragmentManager) =
        host.findFragmentByTag("PROMO_CODES") as PromoCodeFragment?

    private fun summary(screen: OrderDetailsActivity): View {
        screen.binding.btnProceed.performClick()
        idle()
        return (screen.supportFragmentManager.findFragmentByTag("PAYMENT_SUMMARY") as PaymentSummaryFragment).requireView()
    }

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id)!!.text.toString()

    @Test
    fun orderScreenShowsTheShimmerThenTheOrder() {
        val controller = Robolectric.buildActivity(OrderDetailsActivity::class.java, intent(OrderDetailsActivity::class.java))
        val binding = controller.create().get().binding
        // Before start and resume, only the shimmer placeholder is visible and the order layout is
        // hidden.
        assertEquals(View.VISIBLE, binding.shimmerLayout.root.visibility)
        assertEquals(View.GONE, binding.rlMain.visibility)

        controller.start().resume().visible()
        idle()
        assertEquals(View.GONE, binding.shimmerLayout.root.visibility)
        assertEquals(View.VISIBLE, binding.rlMain.visibility)
        assertEquals("Course", binding.txtTitle.text.toString())
        // Tax is 10% of 1000, so 100, and the net pay is 1000 + 100 = 1,100, shown with a
        // thousands separator.
        assertEquals("₹100", binding.txtGstAmount.text.toString())
        assertEquals("₹1,100", binding.txtNetPay.text.toString())
        assertEquals(View.GONE, binding.llAppliedCoupon.visibility)
    }

    @Test
    fun promoSheetListsTheBestCodeFirstAndApplyingOneReachesTheOrder() {
        val screen = orderScreen()
        screen.binding.rlCoupons.performClick()
        idle()
        val sheet = promoSheet(screen.supportFragmentManager)!!
        val list = sheet.binding.promoCodeList
        val adapter = list.adapter as PromoCodeAdapter
        assertEquals(2, adapter.itemCount)
        // The first row is bound by hand, so the check does not depend on the sheet's list having
        // been laid out.
        val first = adapter.createViewHolder(list, 0).also { adapter.bindViewHolder(it, 0) }.itemView
        // BEST is listed second in the order but comes first as the best code.
        assertEquals("BEST", text(first, R.id.promo_code))
        // The saving shown is 20% of the taxed total of 1,100, so 220.
        assertEquals("Best offer · You save ₹220", text(first, R.id.promo_description))

        first.findViewById<View>(R.id.promo_apply)!!.performClick()
        idle()
        assertNull(promoSheet(screen.supportFragmentManager))
        assertEquals(View.VISIBLE, screen.binding.llAppliedCoupon.visibility)
        assertEquals("BEST", screen.binding.txtAppliedCoupon.text.toString())
        // The discount is 20% of the untaxed 1000, so 200, and the net pay becomes (1000 - 200) +
        // 10% tax = 880.
        assertEquals("-₹200", screen.binding.txtCouponDiscount.text.toString())
        assertEquals("₹880", screen.binding.txtNetPay.text.toString())
    }

    @Test
    fun aCodeTypedOnTheBillingScreenReachesItsBillingFragment() {
        val screen = Robolectric.buildActivity(BillingDetailsActivity::class.java, intent(BillingDetailsActivity::class.java)).setup().get()
        val billing = screen.getBillingFragment()!!
        billing.requireView().findViewById<View>(R.id.billing_apply_code)!!.performClick()
        idle()
        // On this screen the sheet is hosted by the billing fragment's child fragment manager, not
        // by the activity's.
        val sheet = promoSheet(billing.childFragmentManager)!!
        sheet.binding.promoCodeInput.setText("first")
        sheet.binding.applyButton.performClick()
        idle()
        assertNull(promoSheet(billing.childFragmentManager))
        // The lower-case first matches FIRST; 10% off 1000 leaves 900, and adding 10% tax gives
        // 990.
        assertEquals("₹990", text(billing.requireView(), R.id.billing_amount))
        assertEquals("Coupon applied: FIRST", text(billing.requireView(), R.id.billing_applied_coupon))
    }

    @Test
    fun aRejectedCodeShowsTheErrorStateUntilClearResetsTheInput() {
        val screen = orderScreen()
        screen.binding.rlCoupons.performClick()
        idle()
        val sheet = promoSheet(screen.supportFragmentManager)!!
        sheet.binding.promoCodeInput.setText("NOPE")
        sheet.binding.applyButton.performClick()
        idle()
        // A rejected code keeps the same sheet open and leaves the order's net pay at 1,100.
        assertSame(sheet, promoSheet(screen.supportFragmentManager))
        assertEquals(View.VISIBLE, sheet.binding.invalidPromoText.visibility)
        assertEquals(View.GONE, sheet.binding.applyButton.visibility)
        assertEquals("₹1,100", screen.binding.txtNetPay.text.toString())

        sheet.binding.clearButton.performClick()
        assertEquals("", sheet.binding.promoCodeInput.text.toString())
        assertEquals(View.GONE, sheet.binding.invalidPromoText.visibility)
        assertEquals(View.VISIBLE, sheet.binding.applyButton.visibility)
    }

    @Test
    fun anOrderWithoutCodesShowsTheEmptyState() {
        val screen = Robolectric.buildActivity(OrderDetailsActivity::class.java,
            intent(OrderDetailsActivity::class.java, """{"title":"Course","price":10}""")).setup().get()
        idle()
        screen.binding.rlCoupons.performClick()
        idle()
        val sheet = promoSheet(screen.supportFragmentManager)!!
        assertEquals(View.VISIBLE, sheet.binding.emptyStateLayout.visibility)
        assertEquals(View.GONE, sheet.binding.offersLayout.visibility)
    }

    @Test
    fun paymentSummaryShowsTheTotalsAndProceedingReachesTheOrderScreenUnpaid() {
        val screen = orderScreen()
        val sheet = summary(screen)
        // Direct pay is the taxed 1,100 and store billing is the store price of 1,400. The saving
        // is 1400 - 1100 = 300, which is 300 / 1400 = 21.43% of the store price.
        assertEquals("₹1,100", text(sheet, R.id.direct_pay_amount_text))
        assertEquals("₹1,400", text(sheet, R.id.google_billing_amount_text))
        assertEquals("Save ₹300 by paying directly", text(sheet, R.id.savings_amount_text))
        assertEquals("Save 21.43%", text(sheet, R.id.savings_badge))

        sheet.findViewById<View>(R.id.google_billing_card)!!.performClick()
        idle()
        // With store billing chosen there is nothing to save, and proceeding without a completed
        // payment only shows a toast and keeps the screen open.
        assertEquals("No additional saving", text(sheet, R.id.savings_badge))
        sheet.findViewById<View>(R.id.proceed_button)!!.performClick()
        idle()
        assertEquals("Payment not completed", ShadowToast.getTextOfLatestToast())
        assertFalse(screen.isFinishing)
    }

    @Test
    fun aPaidDirectPaymentEndsTheOrderScreen() {
        PaymentGateway.setPaidForTest(true)
        val screen = orderScreen()
        summary(screen).findViewById<View>(R.id.proceed_button)!!.performClick()
        idle()
        assertEquals("Payment completed", ShadowToast.getTextOfLatestToast())
        assertTrue(screen.isFinishing)
    }

    @Test
    fun closingThePaymentSummaryFinishesTheOrderScreen() {
        val screen = orderScreen()
        val sheet = summary(screen)
        val close = ArrayList<View>()
        // The close control is found by its visible text and must be the only match.
        sheet.findViewsWithText(close, "Close", View.FIND_VIEWS_WITH_TEXT)
        close.single().performClick()
        idle()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun reportBlockScreenInflatesThroughItsDataBinding() {
        val screen = Robolectric.buildActivity(ReportBlockActivity::class.java).setup().get()
        assertTrue(screen.binding is ReportBlockBindingImpl)
        // getBinding returns the same object for the root view, so that root is tied to the
        // generated binding.
        assertSame(screen.binding, DataBindingUtil.getBinding(screen.binding.root))
        assertEquals("Report and block", screen.binding.titleText.text.toString())
        screen.binding.backButton.performClick()
        assertTrue(screen.isFinishing)
    }
}
