package us.zoom.proguard

import android.app.Dialog
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity

/** Message dialogs with a single OK button. */
object MessageDialogHelper {
    /** Shows the message and returns the dialog, so that the caller can dismiss it later. */
    @JvmStatic
    fun createDialog(activity: FragmentActivity, message: String): Dialog =
        AlertDialog.Builder(activity)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null)
            .show()
}
