/*
 * Builds the chat list screen in code: a filter button sits over a list of panel option titles.
 * The button opens MMCLFilterWindow and takes its title from the chosen filter. The titles are
 * collected from MMChatListPanelViewModel. Both observers are tied to the view's lifecycle, so
 * they stop when the view is destroyed.
 */
package us.zoom.zimmsg.chatlist

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import us.zoom.proguard.BaseFragment
import us.zoom.videomeetings.R
import us.zoom.zimmsg.chatlist.panel.viewmodel.MMChatListPanelViewModel

/** The chat list: its filter menu behind a button, and the panel options below. */
class MMChatListFragment : BaseFragment() {
    private val filterWindow = MMCLFilterWindow()
    /**
     * The view model is scoped to this fragment and first created in onCreateView.
     */
    private val panelViewModel by lazy { ViewModelProvider(this)[MMChatListPanelViewModel::class.java] }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val filterButton = Button(context).apply {
            setText(R.string.zm_chat_list_filter_all)
            setOnClickListener { filterWindow.show(this@MMChatListFragment) }
        }
        val options = ArrayAdapter<String>(context, android.R.layout.simple_list_item_1)
        // A null filter shows the all-chats title.
        filterWindow.getFilterLiveData().observe(viewLifecycleOwner) { filter ->
            filterButton.setText(filter?.titleRes() ?: R.string.zm_chat_list_filter_all)
        }
        viewLifecycleOwner.lifecycleScope.launch {
            // Each emission replaces the rows: the adapter is cleared, then refilled with the
            // resolved title of each item.
            panelViewModel.getItems().collect { items ->
                options.clear()
                options.addAll(items.map { getString(it.titleRes) })
            }
        }
        // Loading is requested once for each created view, after the collector is in place.
        panelViewModel.loadOptList()
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(filterButton)
            addView(ListView(context).apply { adapter = options })
        }
    }
}
