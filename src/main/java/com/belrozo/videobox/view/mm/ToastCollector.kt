/*
 * Treats each emitted Int as a string resource id and shows the resolved text as a long toast.
 */
package com.belrozo.videobox.view.mm

import android.widget.Toast
import androidx.annotation.StringRes
import kotlinx.coroutines.flow.FlowCollector
import us.zoom.proguard.ToastHelper

internal class ToastCollector(private val fragment: MMRemindersFragment) : FlowCollector<Int> {

    override suspend fun emit(value: Int) {
        showToast(value)
    }

    private suspend fun showToast(@StringRes messageId: Int) {
        // The fragment must be attached when a value arrives, since getString resolves the text
        // through its context.
        ToastHelper.show(fragment.getString(messageId), Toast.LENGTH_LONG)
    }
}
