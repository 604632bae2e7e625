/*
 * Inflates fragment_mm_reminders and holds its root and its RecyclerView, so the reminders
 * fragment reads them without looking them up again.
 */
package com.belrozo.videobox.view.mm

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import us.zoom.videomeetings.R

/** View binding of fragment_mm_reminders. */
class FragmentMmRemindersBinding private constructor(
    private val rootView: View,
    val recyclerView: RecyclerView
) : ViewBinding {
    override fun getRoot(): View = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?): FragmentMmRemindersBinding {
            // attachToRoot is false because the fragment returns this root from onCreateView and
            // the fragment manager attaches it; the !! below throws when the layout has no
            // recyclerView.
            val root = inflater.inflate(R.layout.fragment_mm_reminders, parent, false)
            return FragmentMmRemindersBinding(root, root.findViewById<RecyclerView>(R.id.recyclerView)!!)
        }
    }
}
