/*
 * Shows a bottom sheet where the user types a promo code or browses the codes that apply.
 * newInstance stores the promo model and the payable amount in the arguments. onViewCreated sets
 * the labels and picks the currency symbol. It then shows either the offer list, with the best
 * code moved to the top, or an empty state. Apply sends the typed code to the host activity. The
 * public methods showPromoError and resetInput switch the input between its error and normal
 * states.
 */
package payment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil

import app.library.PromoCodeAdapter
import app.ui.binding.PromoCodesBinding

import com.abhinaytrader.learners.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.spayee.applicationlevel.ApplicationLevel
import com.spayee.reader.activity.BillingDetailsActivity
import com.spayee.reader.activity.OrderDetailsActivity
import com.spayee.reader.models.ApplicablePromoCodesItem
import com.spayee.reader.models.PromoCodeModel

import util.PrefsStore

class PromoCodeFragment : BottomSheetDialogFragment() {

    private val tag                     = "PromoCodeBottomSheetFragment"

    private lateinit var mSessionUtility : PrefsStore

    /**
     * Public and lateinit, so any call to resetInput or showPromoError before onCreateView throws.
     */
    lateinit var binding                : PromoCodesBinding

    private fun onClearClicked(view: View) {
        resetInput()
    }

    private fun onApplyClicked(view: View) {
        // Only null or empty input is skipped; input made of spaces is still sent.
        if(!binding.promoCodeInput.text.isNullOrEmpty()) {
            // An OrderDetailsActivity host gets the code directly. Any other host is cast to
            // BillingDetailsActivity, which throws ClassCastException for other types, and its
            // billing fragment, if present, gets the code.
            when (val host = activity) {
                is OrderDetailsActivity -> host.applyPromoCode(binding.promoCodeInput.text.toString())
                else -> {
                    (host as BillingDetailsActivity).getBillingFragment()?.onApplyPromoCode(binding.promoCodeInput.text.toString())
                }
            }
        }
    }

    private fun bindLabels() {
        val appLevel = ApplicationLevel.getInstance()
        binding.applyButton.text  = appLevel.getLabel(R.string.apply, "apply")
        binding.availableOffersTitle.text  = appLevel.getLabel(R.string.available_offers, "available_offers")
        binding.promoCodeInput.hint = appLevel.getLabel(R.string.enter_promo_code, "enter_promo_code")
        binding.noPromoCodesText.text   = appLevel.getLabel(R.string.oops_nno_promo_codes_available, "oops_nno_promo_codes_available")
        binding.invalidPromoText.text = appLevel.getLabel(R.string.invalid_promo_code_try_again, "invalid_promo_code_try_again")
    }

    /**
     * Reverses showPromoError and also clears the typed text.
     */
    fun resetInput() {
        // Reset error msg
        binding.invalidPromoText.visibility = View.GONE
        binding.clearButton.visibility = View.GONE
        binding.applyButton.visibility         = View.VISIBLE
        // Reset error border
        binding.promoInputCard.setStrokeColor(ContextCompat.getColor(requireContext(), us.zoom.videomeetings.R.color.colorPrimary))
        binding.promoCodeInput.setText("")
    }

    /**
     * Leaves the typed code in place and swaps apply for clear, so the user must clear the input
     * before trying another code.
     */
    fun showPromoError() {

        binding.invalidPromoText.visibility = View.VISIBLE
        binding.clearButton.visibility = View.VISIBLE
        binding.applyButton.visibility         = View.GONE
        // Set error border
        binding.promoInputCard.setStrokeColor(ContextCompat.getColor(requireContext(), R.color.colorError40))
    }

    /**
     * Lifecycle methods
     */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.CustomBottomSheetDialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding                   = DataBindingUtil.inflate(inflater, R.layout.fragment_promo_codes, container, false)

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        bindLabels()

        mSessionUtility = PrefsStore.getInstance(requireActivity())
        val model:PromoCodeModel?             = arguments?.getParcelable("RESPONSE_PROMO_CODE")

        var mCurrencySymbol: String                 = mSessionUtility.getCurrencySymbol()
        // An empty stored symbol falls back to the string resource.
        mCurrencySymbol                             = if(mCurrencySymbol.isEmpty()) resources.getString(R.string.currency_symbol) else mCurrencySymbol

        // The safe-call chain is null when the model is null, so this one check covers a null
        // model, a null list and an empty list.
        if(!model?.applicablePromoCodes.isNullOrEmpty()) {
            binding.offersLayout.visibility = View.VISIBLE
            binding.emptyStateLayout.visibility = View.GONE

            // The cast does not copy, so the reordering below changes the list held by the model
            // itself, and it throws if the list is not an ArrayList.
            var promoCodes = model!!.applicablePromoCodes!! as ArrayList<ApplicablePromoCodesItem>
            // Gives -1 when no code matches, so the list stays as it is. 0 means the best code is
            // already first. For [A, B, C] with best C, index 2 gives [C, A, B].
            val bestIndex = promoCodes.indexOfFirst { it.code == model.bestPromoCode }
            if(bestIndex > 0) {
                val existingPromo = promoCodes[bestIndex]
                promoCodes.removeAt(bestIndex)
                promoCodes.add(0, existingPromo)
            }

            // The !! throws only when the arguments are null; a missing amount reads as 0.0.
            binding.promoCodeList.adapter = PromoCodeAdapter(requireActivity(), mCurrencySymbol, model.bestPromoCode, arguments?.getDouble("TOTAL_PAYABLE_AMOUNT")!!, promoCodes)
        } else {
            binding.offersLayout.visibility = View.GONE
            binding.emptyStateLayout.visibility = View.VISIBLE
        }

        binding.clearButton.setOnClickListener {
            onClearClicked(it)
        }

        binding.applyButton.setOnClickListener {
            onApplyClicked(it)
        }
    }

    companion object {

        /**
         * The model may be null, and then the sheet shows its empty state.
         */
        fun newInstance( model: PromoCodeModel?, totalPayableAmount: Double): PromoCodeFragment {

            val instance                         = PromoCodeFragment()
            val bundle                                  = Bundle()
            bundle.putParcelable("RESPONSE_PROMO_CODE", model)
            bundle.putDouble("TOTAL_PAYABLE_AMOUNT", totalPayableAmount)
            instance.arguments = bundle
            return instance
        }
    }
}
