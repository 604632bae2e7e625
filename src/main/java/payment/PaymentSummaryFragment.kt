/*
 * Shows a bottom sheet that compares paying an order directly through a gateway with paying
 * through Google billing. It shows both totals and the saving from paying directly, and passes the
 * user's choice back. newInstance puts the amounts, gateway, currency symbol and coin label into
 * the arguments and keeps the callback in a field. onViewCreated gets the view model, binds it to
 * the layout, fills the texts and then starts the observers. The selection and the close and
 * proceed events all come from the view model's LiveData.
 */
package payment

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider

import app.reader.store.ChangeCallback
import app.ui.binding.PaymentSummaryBinding

import com.abhinaytrader.learners.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.spayee.applicationlevel.ApplicationLevel
import com.spayee.reader.activity.OrderDetailsActivity

import utils.AppStrings
import util.AppUtils
import utils.NumberFormatter

import viewmodel.PaymentSummaryViewModel

class PaymentSummaryFragment : BottomSheetDialogFragment() {

    /**
     * Assigned in onViewCreated before observeViewModel runs, because every observer reads it.
     */
    private lateinit var viewModel: PaymentSummaryViewModel

    private lateinit var binding: PaymentSummaryBinding

    /**
     * The Google billing total minus the direct total, set in bindTexts. For example, 120.0 -
     * 100.0 gives 20.0.
     */
    private var savingsAmount = 0.0

    /**
     * Set in bindTexts and used as the denominator of the savings percentage, so bindTexts must
     * run before the selection observer first fires.
     */
    private var googleBillingAmount = 0.0

    /**
     * Set only by newInstance and not kept in the arguments, so an instance rebuilt by the
     * framework has null here and the proceed step notifies nobody.
     */
    private var confirmListener: ChangeCallback? = null

    /**
     * Finishes the host only when it is an OrderDetailsActivity. Any other host stays open.
     */
    private fun finishHostActivity() {
        when (val host = activity) {
            is OrderDetailsActivity -> host.finish()
        }
    }

    private fun observeViewModel() {
        // A cancel, such as a back press or an outside touch, ends the host flow in the same way
        // as the close event.
        dialog?.setOnCancelListener {
            finishHostActivity()
        }
        // A true value dismisses the sheet and finishes the host; false is ignored.
        viewModel.getCloseEvent().observe(viewLifecycleOwner) { dismiss ->
            if (dismiss) {
                dialog?.dismiss()
                finishHostActivity()
            }
        }
        // Each branch sets both radios and both card backgrounds, so only one option looks
        // selected. The badge shows neutral "no saving" text for Google billing and a green
        // percentage for direct payment.
        viewModel.getGoogleBillingSelected().observe(viewLifecycleOwner) { googleBillingSelected ->
            if (googleBillingSelected) {
                binding.googleBillingRadio.isChecked = true
                binding.googleBillingCard.background = ContextCompat.getDrawable(requireContext(), R.drawable.bg_rounded_corner_blue)
                binding.directPayRadio.isChecked = false
                binding.directPayCard.background = ContextCompat.getDrawable(requireContext(), R.drawable.bg_rounded_corner_grey)
                binding.savingsBadge.text = resources.getString(R.string.no_additional_saving)
                binding.savingsBadge.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorNeutral50))
                binding.savingsBadge.background = ContextCompat.getDrawable(requireContext(), R.color.colorNeutral95)
            } else {
                binding.googleBillingRadio.isChecked = false
                binding.googleBillingCard.background = ContextCompat.getDrawable(requireContext(), R.drawable.bg_rounded_corner_grey)
                binding.directPayRadio.isChecked = true
                binding.directPayCard.background = ContextCompat.getDrawable(requireContext(), R.drawable.bg_rounded_corner_blue)
                // With savings 20.0 and a Google billing total of 120.0, this gives about 16.67
                // after rounding, and "%" is appended before it goes into the label.
                val formattedSavings                            = formatPercent(savingsAmount, googleBillingAmount)
                binding.savingsBadge.text                       = AppStrings.getApplicationLevel().getFormattedLabel(R.string.save_percentage, "save_percentage", formattedSavings+"%")
                binding.savingsBadge.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorCheckGreen))
                binding.savingsBadge.background = ContextCompat.getDrawable(requireContext(), R.color.colorCheckGreen50)
            }
        }
        viewModel.getProceedEvent().observe(viewLifecycleOwner) { confirm ->
            if (confirm) {
                // The !! needs the selection LiveData to hold a value when proceed fires. Unlike
                // close, proceed dismisses the sheet without finishing the host.
                confirmListener?.onChanged(viewModel.getGoogleBillingSelected().value!!)
                dialog?.dismiss()
            }
        }
    }

    /**
     * Makes the collapsed height equal to the content's height so the sheet first opens showing
     * all of its content. It is called from the show listener set in onCreateDialog.
     */
    private fun setupBottomSheetPeek(dialog: DialogInterface) {
        val modal = dialog as BottomSheetDialog
        // design_bottom_sheet is the container of the material BottomSheetDialog; the !! throws if
        // it is not found.
        val parentView = modal.findViewById<FrameLayout>(R.id.design_bottom_sheet)
        val behavior = BottomSheetBehavior.from(parentView!!)
        behavior.peekHeight = binding.sheetContent.height
    }

    private fun bindTexts() {

        val appLevel                   = ApplicationLevel.getInstance()
        val currencySymbol             = arguments?.getString("CURRENCY_SYMBOL")
        // getDouble returns 0.0 for a missing key, and the elvis operators below cover null
        // arguments.
        val totalPayableAmount         = arguments?.getDouble("TOTAL_PAYABLE_AMOUNT")
        googleBillingAmount            = arguments?.getDouble("TOTAL_PAYABLE_GOOGLE_BILLING_AMOUNT") ?: 0.0
        savingsAmount                  = googleBillingAmount-(totalPayableAmount ?: 0.0)

        // The rounded saving is formatted and prefixed with the currency symbol, for example a
        // symbol plus "20".
        val formattedSavingsAmount     = "$currencySymbol"+NumberFormatter.format(AppUtils.round(savingsAmount))
        binding.savingsAmountText.text = appLevel.getFormattedLabel(R.string.save_amount, "save_amount", formattedSavingsAmount)

        val paymentGateway             = arguments?.getString("PAYMENT_GATEWAY")
        binding.directPayTitle.text    = appLevel.getFormattedLabel(R.string.pay_directly_via, "pay_directly", paymentGateway)

        // Both amount texts use the payable_amount label, with the symbol and the formatted amount
        // passed as separate format arguments.
        binding.directPayAmountText.text = appLevel.getFormattedLabel(R.string.payable_amount, "payable_amount", currencySymbol, NumberFormatter.format(AppUtils.round(totalPayableAmount ?: 0.0)))

        binding.googleBillingAmountText.text = appLevel.getFormattedLabel(R.string.payable_amount, "payable_amount", currencySymbol, NumberFormatter.format(AppUtils.round(googleBillingAmount)))

        binding.googleBillingTitle.text = appLevel.getLabel(R.string.pay_via_google_play, "google_billing_pay")


        val digitalCoins               = arguments?.getString("DIGITAL_COIN")
        binding.directPayPromoText.text = appLevel.getFormattedLabel(R.string.default_payment_msg1, "promocode_applicable", digitalCoins)

        binding.directPayMethodsText.text     = appLevel.getLabel(R.string.play_with_supported_method, "supported_method")
        binding.googleBillingPointsText.text  = appLevel.getLabel(R.string.billing_payment_msg1, "earn_play_points")
        binding.googleBillingMethodsText.text = appLevel.getLabel(R.string.play_with_supported_method, "supported_method")


        binding.proceedButton.text     = appLevel.getLabel(R.string.proceed_to_payment, "proceed_to_payment")

    }

    /**
     * Returns value1 as a percentage of value2, rounded and formatted without a "%" sign. A value2
     * of 0.0 makes the Double division give Infinity or NaN rather than throw.
     */
    private fun formatPercent(value1: Double, value2: Double): String {
        val percentage = (value1 / value2) * 100
        return NumberFormatter.format(AppUtils.round(percentage))
    }

    /**
     * Lifecycle methods
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style must be set here, before the dialog is built in onCreateDialog.
        setStyle(STYLE_NORMAL, R.style.BottomSheetDialog)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setOnShowListener {
            setupBottomSheetPeek(it)
        }
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = PaymentSummaryBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The view model is scoped to this fragment, so it outlives configuration changes of the
        // view.
        viewModel = ViewModelProvider(this).get(PaymentSummaryViewModel::class.java)
        // Exposes the view model to the layout's binding expressions.
        binding.setViewModel(viewModel)
        bindTexts()
        observeViewModel()
    }

    companion object {
        /**
         * Factory to create instance of [PaymentSummaryFragment]
         */
        fun newInstance(totalPayableAmount: Double,
                        totalPayableGoogleBillingAmount: Double,
                        paymentGateway: String,
                        currencySymbol: String,
                        digitalCoin: String,
                        changeListener: ChangeCallback?
        ): PaymentSummaryFragment {

            // The amounts and labels go into the arguments so they come back when the framework
            // recreates the fragment; the listener does not.
            val instance                         = PaymentSummaryFragment()
            val bundle                                  = Bundle()
            bundle.putDouble("TOTAL_PAYABLE_AMOUNT", totalPayableAmount)
            bundle.putDouble("TOTAL_PAYABLE_GOOGLE_BILLING_AMOUNT", totalPayableGoogleBillingAmount)
            bundle.putString("PAYMENT_GATEWAY", paymentGateway)
            bundle.putString("CURRENCY_SYMBOL", currencySymbol)
            bundle.putString("DIGITAL_COIN", digitalCoin)
            instance.arguments = bundle
            instance.confirmListener = changeListener
            return instance
        }
    }
 }
