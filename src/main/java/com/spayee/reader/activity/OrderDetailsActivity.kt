package com.spayee.reader.activity

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.reader.store.ChangeCallback
import app.ui.binding.OrderDetailsBinding
import com.abhinaytrader.learners.R
import com.spayee.reader.models.OrderModel
import billing.StoreBilling
import payment.PaymentGateway
import payment.PaymentSummaryFragment
import payment.PromoCodeFragment
import util.AppUtils
import utils.NumberFormatter

/**
 * The order screen: the shimmer while the order (extra ORDER, JSON) loads, then the order with its
 * price, promo code, tax and total. The promo row opens the promo-code sheet, proceed opens the
 * payment summary, whose choice comes back through onChanged and is paid through the app store
 * (StoreBilling) or the payment gateway (PaymentGateway).
 */
class OrderDetailsActivity : AppCompatActivity(), ChangeCallback {

    lateinit var binding: OrderDetailsBinding

    private lateinit var order: OrderModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = OrderDetailsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.hide()
        binding.shimmerLayout.shimmerLayout.startShimmer()
        binding.ibBack.setOnClickListener { finish() }
        binding.rlCoupons.setOnClickListener {
            PromoCodeFragment.newInstance(order.promoCodes, order.netPay).show(supportFragmentManager, PROMO_CODES)
        }
        binding.btnProceed.setOnClickListener {
            PaymentSummaryFragment.newInstance(order.netPay, order.storePrice, order.paymentGateway,
                order.currencySymbol, order.digitalCoin, this).show(supportFragmentManager, PAYMENT_SUMMARY)
        }
        val json = intent.getStringExtra(ORDER).orEmpty()
        Handler(Looper.getMainLooper()).post {
            order = OrderModel(json)
            binding.shimmerLayout.shimmerLayout.stopShimmer()
            binding.shimmerLayout.root.visibility = View.GONE
            binding.rlMain.visibility = View.VISIBLE
            showOrder()
        }
    }

    private fun showOrder() {
        binding.txtTitle.text = order.title
        binding.txtCoursePrice.text = amount(order.price)
        binding.txtGstLabel.text = getString(R.string.gst_percent, NumberFormatter.format(order.taxPercent))
        binding.txtGstAmount.text = amount(order.tax)
        binding.txtNetPay.text = amount(order.netPay)
        val applied = order.appliedCode
        binding.llAppliedCoupon.visibility = if (applied == null) View.GONE else View.VISIBLE
        binding.txtAppliedCoupon.text = applied?.code
        binding.txtCouponDiscount.text = "-" + amount(order.discount)
    }

    private fun amount(value: Double) = order.currencySymbol + NumberFormatter.format(AppUtils.round(value))

    /** Applies a code from the promo-code sheet: shown on the order, or flagged on the sheet when rejected. */
    fun applyPromoCode(code: String) {
        val sheet = supportFragmentManager.findFragmentByTag(PROMO_CODES) as? PromoCodeFragment
        if (order.applyPromoCode(code)) {
            sheet?.dismiss()
            showOrder()
        } else {
            sheet?.showPromoError()
        }
    }

    /** The payment summary's choice: true pays through the app store, false directly. */
    override fun onChanged(favtag: Boolean) {
        val paid = if (favtag) StoreBilling.purchase(order.productId) else PaymentGateway.pay(order.productId, order.netPay)
        Toast.makeText(this, if (paid) R.string.payment_completed else R.string.payment_not_completed, Toast.LENGTH_SHORT).show()
        if (paid) {
            finish()
        }
    }

    companion object {
        const val ORDER = "ORDER"
        private const val PROMO_CODES = "PROMO_CODES"
        private const val PAYMENT_SUMMARY = "PAYMENT_SUMMARY"
    }
}
