package com.spayee.reader.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.abhinaytrader.learners.R
import com.spayee.reader.models.OrderModel
import payment.PromoCodeFragment
import util.AppUtils
import utils.NumberFormatter

/**
 * The billing details of an order (argument ORDER, JSON): its title, the amount to pay and the
 * applied promo code. Its button opens the promo-code sheet, whose code comes back through
 * onApplyPromoCode.
 */
class BillingDetailsFragment : Fragment(R.layout.fragment_billing_details) {

    private lateinit var order: OrderModel

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        order = OrderModel(requireArguments().getString(ORDER).orEmpty())
        view.findViewById<View>(R.id.billing_apply_code)!!.setOnClickListener {
            PromoCodeFragment.newInstance(order.promoCodes, order.netPay).show(childFragmentManager, PROMO_CODES)
        }
        showBilling()
    }

    private fun showBilling() {
        val view = requireView()
        view.findViewById<TextView>(R.id.billing_title)!!.text = order.title
        view.findViewById<TextView>(R.id.billing_amount)!!.text = order.currencySymbol + NumberFormatter.format(AppUtils.round(order.netPay))
        val coupon = view.findViewById<TextView>(R.id.billing_applied_coupon)!!
        coupon.visibility = if (order.appliedCode == null) View.GONE else View.VISIBLE
        coupon.text = getString(R.string.coupon_applied) + " " + order.appliedCode?.code
    }

    /** Applies a code from the promo-code sheet: shown in the billing, or flagged on the sheet when rejected. */
    fun onApplyPromoCode(code: String) {
        val sheet = childFragmentManager.findFragmentByTag(PROMO_CODES) as? PromoCodeFragment
        if (order.applyPromoCode(code)) {
            sheet?.dismiss()
            showBilling()
        } else {
            sheet?.showPromoError()
        }
    }

    companion object {
        const val ORDER = "ORDER"
        private const val PROMO_CODES = "PROMO_CODES"

        fun newInstance(orderJson: String) = BillingDetailsFragment().apply {
            arguments = Bundle().apply { putString(ORDER, orderJson) }
        }
    }
}
