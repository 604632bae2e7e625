/*
 * Dismiss handler usable as a () -> Unit: runs onDismissClicked, hides the dialog, then finishes
 * the activity if non-null.
 */
package com.belrozo.videobox.billing

import androidx.activity.ComponentActivity

class DismissAndFinish(
    private val onDismissClicked: () -> Unit,
    private val setShowDialog: (Boolean) -> Unit,
    private val activity: ComponentActivity?
) : () -> Unit {

    override fun invoke() {
        onDismissClicked()
        setShowDialog(false)
        activity?.finish()
    }
}
