/*
 * Holds four chat-list filters and lets the user pick at most one of them from a menu dialog.
 * Opening the menu builds one item per filter and puts a check icon on the selected one. Tapping
 * an item toggles that filter: tapping the checked filter clears the selection, and tapping any
 * other filter makes it the only selected one. Each change is posted through a LiveData that
 * observers read.
 */
package us.zoom.zimmsg.chatlist

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import us.zoom.proguard.BaseFragment
import us.zoom.proguard.ChatListFilter
import us.zoom.proguard.FirstChatListFilter
import us.zoom.proguard.FourthChatListFilter
import us.zoom.proguard.MenuDialog
import us.zoom.proguard.MenuListItem
import us.zoom.proguard.SecondChatListFilter
import us.zoom.proguard.ThirdChatListFilter
import us.zoom.videomeetings.R

class MMCLFilterWindow() {
    /**
     * Matches the one filter whose selected flag is true, or null when none is.
     */
    private var selectedFilter: ChatListFilter? = null
    /**
     * Built once, so the selected flags stay the same between calls to show.
     */
    private val filterList by lazy {
        listOf(
            FirstChatListFilter(),
            SecondChatListFilter(),
            ThirdChatListFilter(),
            FourthChatListFilter()
        )
    }
    private val mutableFilter: MutableLiveData<ChatListFilter?> = MutableLiveData<ChatListFilter?>()
    private val filterLiveData: LiveData<ChatListFilter?> = mutableFilter

    private fun createItems(context: Context): List<MenuListItem> {
        return getFilters().map {
            FilterItem(it).apply {
                label = context.getString(it.titleRes())
                showIcon = true
                if (it.isSelected()) {
                    iconRes = R.drawable.ic_zm_menu_icon_check
                    iconContentDescription = label
                } else {
                    iconRes = -1
                    iconContentDescription = null
                }
            }
        }
    }

    private fun selectFilter(filter: ChatListFilter) {
        // Toggle: if Second is selected, tapping Second gives null, while tapping Third gives
        // Third.
        selectedFilter = if (filter.isSelected()) null else filter
        // All flags are cleared before one is set, so at most one filter stays selected.
        getFilters().forEach {
            it.setSelected(false)
        }
        selectedFilter?.setSelected(true)
        // postValue may deliver the value later, and observers get null when the selection is
        // cleared.
        mutableFilter.postValue(selectedFilter)
    }

    private fun getFilters() = filterList

    /**
     * Posts the current filter again, and does nothing when no filter is selected.
     */
    fun reapplySelection() {
        val currentFilter = selectedFilter ?: return
        // Cleared first, or selectFilter would read it as picked again and clear the selection.
        currentFilter.setSelected(false)
        selectFilter(currentFilter)
    }

    fun show(fragment: BaseFragment) {
        // Without a context, such as on a fragment that isn't attached, nothing is shown.
        val ctx = fragment.context ?: return
        val adapter = FilterAdapter(ctx)
        // The items reflect the selection at the moment the menu opens.
        adapter.setData(createItems(ctx))
        val dialog = MenuDialog.builder(ctx)
            .setAdapter(adapter) { _, position ->
                adapter.getItem(position)?.let { item ->
                    selectFilter((item as FilterItem).filter)
                }
            }.build()
        val fm = fragment.getFragmentManagerByType(2)
        // If no fragment manager is returned, the dialog is never shown.
        fm?.let { dialog.show(it) }
    }

    fun getSelectedFilter(): ChatListFilter? {
        return selectedFilter
    }

    fun getFilterLiveData(): LiveData<ChatListFilter?> {
        return filterLiveData
    }

    private class FilterItem(val filter: ChatListFilter) : MenuListItem()
}
