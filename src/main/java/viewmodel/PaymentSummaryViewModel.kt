package viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * The payment summary sheet's state: whether store billing (true) or direct payment (false) is
 * chosen, and the proceed and close events that the sheet's layout fires.
 */
class PaymentSummaryViewModel : ViewModel() {

    private val googleBillingSelected = MutableLiveData(false)

    private val closeEvent = MutableLiveData<Boolean>()

    private val proceedEvent = MutableLiveData<Boolean>()

    fun getGoogleBillingSelected(): LiveData<Boolean> = googleBillingSelected

    fun getCloseEvent(): LiveData<Boolean> = closeEvent

    fun getProceedEvent(): LiveData<Boolean> = proceedEvent

    fun selectGoogleBilling(selected: Boolean) {
        googleBillingSelected.value = selected
    }

    fun proceed() {
        proceedEvent.value = true
    }

    fun close() {
        closeEvent.value = true
    }
}
