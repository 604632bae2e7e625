/*
 * Shows menu rows in an alert dialog built around a ListView. The Builder creates the dialog at
 * once and stores the adapter and listener on it, and build returns that same instance. When the
 * dialog is created, its list takes that adapter. A tapped row goes to the listener and then the
 * dialog dismisses itself.
 */
package us.zoom.proguard

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ListAdapter
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

/** A dialog with a list of menu rows; picking a row tells the listener and closes the dialog. */
class MenuDialog : DialogFragment() {

    fun interface OnItemClickListener {
        fun onItemClick(view: View, position: Int)
    }

    /**
     * The adapter and listener live only in these fields and not in arguments or saved state, so a
     * dialog the framework re-creates starts with both null: an empty list, with taps that only
     * dismiss.
     */
    private var adapter: ListAdapter? = null
    private var listener: OnItemClickListener? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val list = ListView(requireContext())
        list.adapter = adapter
        list.setOnItemClickListener { _, view, position, _ ->
            listener?.onItemClick(view, position)
            dismiss()
        }
        return AlertDialog.Builder(requireContext()).setView(list).create()
    }

    fun show(fragmentManager: FragmentManager) {
        // Every MenuDialog is added under the same tag.
        show(fragmentManager, TAG)
    }

    class Builder(private val context: Context) {
        private val dialog = MenuDialog()

        fun setAdapter(adapter: ListAdapter, listener: OnItemClickListener): Builder {
            dialog.adapter = adapter
            dialog.listener = listener
            return this
        }

        fun build(): MenuDialog = dialog
    }

    companion object {
        private const val TAG = "MenuDialog"

        @JvmStatic
        fun builder(context: Context): Builder = Builder(context)
    }
}
