/*
 * Callback object that, when invoked, calls setShowDialog(true) so the dialog shows.
 */
package com.belrozo.videobox.billing

class ShowDialogTrue(private val setShowDialog: (Boolean) -> Unit) : () -> Unit {
    override fun invoke() = { setShowDialog(true) }()
}
