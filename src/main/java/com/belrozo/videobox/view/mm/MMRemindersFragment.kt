/*
 * Shows the reminders of MMRemindersViewModel as a list of text rows. The view model's list flow
 * feeds the adapter, and the load runs after the collectors start. All of this runs on the view's
 * lifecycle scope, so it stops when the view is destroyed.
 */
package com.belrozo.videobox.view.mm

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.launch

/** The reminders list. */
class MMRemindersFragment : Fragment() {
    /**
     * Scoped to this fragment and built on first use, so the same view model outlives
     * configuration changes.
     */
    val viewModel: MMRemindersViewModel by lazy { ViewModelProvider(this)[MMRemindersViewModel::class.java] }
    lateinit var binding: FragmentMmRemindersBinding
    var dialog: Dialog? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentMmRemindersBinding.inflate(inflater, container)
        binding.recyclerView.layoutManager = LinearLayoutManager(requireContext())
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val adapter = ReminderAdapter()
        binding.recyclerView.adapter = adapter
        val scope = viewLifecycleOwner.lifecycleScope
        // getReminders is a StateFlow, so the adapter gets the current list at once (empty before
        // the first load) and then each later one.
        scope.launch { viewModel.getReminders().collect(adapter::submit) }
        LaunchCollectorsJob(this)(scope)
        // Read once the collectors listen, so that the count of messages that are gone is shown.
        scope.launch { viewModel.loadReminders() }
    }

    override fun onDestroyView() {
        // Dismissed before the view goes, so no dialog stays shown over a destroyed view.
        dialog?.dismiss()
        dialog = null
        super.onDestroyView()
    }

    private class ReminderAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private var items: List<String> = emptyList()

        /**
         * Replaces the whole list and redraws every row, since no difference between the old and
         * new lists is computed.
         */
        fun submit(items: List<String>) {
            this.items = items
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(
                LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false)
            ) {}

        /**
         * The root of simple_list_item_1 is a TextView, so this cast holds for every holder made
         * by onCreateViewHolder.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder.itemView as TextView).text = items[position]
        }

        override fun getItemCount(): Int = items.size
    }
}
