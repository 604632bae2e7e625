/*
 * Feeds a ListView the filter menu's rows as single text views, each with its label and an
 * optional end icon; setData swaps the whole list and redraws.
 */
package us.zoom.zimmsg.chatlist

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import us.zoom.proguard.MenuListItem

/** The rows of the chat-list filter menu. */
class FilterAdapter(private val context: Context) : BaseAdapter() {
    private var items: List<MenuListItem> = emptyList()

    fun setData(items: List<MenuListItem>) {
        this.items = items
        notifyDataSetChanged()
    }

    override fun getCount(): Int = items.size

    /**
     * Outside 0 until count this gives null instead of throwing.
     */
    override fun getItem(position: Int): MenuListItem? = items.getOrNull(position)

    /**
     * Ids are positions, so an id doesn't stay with its item across setData.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = (convertView ?: LayoutInflater.from(context)
            .inflate(android.R.layout.simple_list_item_1, parent, false)) as TextView
        val item = items[position]
        view.text = item.label
        // An icon shows only when showIcon is set and iconRes isn't -1. Otherwise 0 clears any end
        // drawable a recycled view may still carry.
        val icon = if (item.showIcon && item.iconRes != -1) item.iconRes else 0
        view.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, icon, 0)
        view.contentDescription = item.iconContentDescription ?: item.label
        return view
    }
}
