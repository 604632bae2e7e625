/*
 * Turns each emitted count of reminders no longer available into a message dialog on the fragment.
 * Zero or negative counts show nothing.
 */
package com.belrozo.videobox.view.mm

import kotlinx.coroutines.flow.FlowCollector
import us.zoom.proguard.MessageDialogHelper
import us.zoom.videomeetings.R

internal class DialogCollector(private val fragment: MMRemindersFragment) : FlowCollector<Int> {

    override suspend fun emit(value: Int) {
        showExpiredDialog(value)
    }

    private suspend fun showExpiredDialog(itemsNumber: Int) {
        // Skips work while the fragment has no context, because requireContext and requireActivity
        // would throw then.
        if (itemsNumber > 0 && fragment.context != null) {
            val resources = fragment.requireContext().resources
            val message = resources.getQuantityString(
                R.plurals.zm_mm_reminders_messages_no_longer_available_285622, itemsNumber, itemsNumber
            )
            // Dismisses any earlier dialog before storing the new one, so only one such dialog is
            // kept.
            fragment.dialog?.dismiss()
            fragment.dialog = MessageDialogHelper.createDialog(fragment.requireActivity(), message)
        }
    }
}
