package com.spayee.reader.models

import org.json.JSONObject

/**
 * An order as the order and billing screens get it (JSON): the product, its price and tax, the price
 * in the app store, the payment gateway and the promo codes the server allows on it. A typed code
 * that is not among them is rejected.
 */
class OrderModel(json: String) {

    private val order = JSONObject(json)

    val productId: String = order.optString("productId")
    val title: String = order.optString("title")
    val currencySymbol: String = order.optString("currencySymbol")
    val price: Double = order.optDouble("price", 0.0)
    val taxPercent: Double = order.optDouble("taxPercent", 0.0)
    val storePrice: Double = order.optDouble("storePrice", 0.0)
    val paymentGateway: String = order.optString("paymentGateway")
    val digitalCoin: String = order.optString("digitalCoin")

    val promoCodes: PromoCodeModel = order.optJSONArray("promoCodes").let { codes ->
        val items = ArrayList<ApplicablePromoCodesItem>()
        for (i in 0 until (codes?.length() ?: 0)) {
            val code = codes!!.getJSONObject(i)
            items.add(ApplicablePromoCodesItem(code.optString("code"), code.optString("description"), code.optDouble("discountPercent", 0.0)))
        }
        PromoCodeModel(items, order.optString("bestPromoCode", null))
    }

    var appliedCode: ApplicablePromoCodesItem? = null
        private set

    val discount: Double get() = price * (appliedCode?.discountPercent ?: 0.0) / 100

    val tax: Double get() = (price - discount) * taxPercent / 100

    val netPay: Double get() = price - discount + tax

    /** Applies the code when the order allows it (any case); false when it is rejected. */
    fun applyPromoCode(code: String): Boolean {
        val item = promoCodes.applicablePromoCodes?.firstOrNull { it.code.equals(code.trim(), ignoreCase = true) } ?: return false
        appliedCode = item
        return true
    }
}
