package us.zoom.feature.videoeffects.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import us.zoom.videomeetings.R

/** The tabs' item grid: each item shows its name, whether it is selected, and a remove control where it has one. */
abstract class ZmVideoEffectsAdapter<T> : RecyclerView.Adapter<ZmVideoEffectsAdapter.ItemHolder>() {
    abstract val items: List<T>

    abstract fun bind(holder: ItemHolder, item: T)

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemHolder =
        ItemHolder(LayoutInflater.from(parent.context).inflate(R.layout.zm_video_effects_item, parent, false))

    override fun onBindViewHolder(holder: ItemHolder, position: Int) {
        bind(holder, items[position])
    }

    class ItemHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val name = ViewCompat.requireViewById<TextView>(view, R.id.name)
        private val remove = ViewCompat.requireViewById<TextView>(view, R.id.remove)

        fun show(
            label: CharSequence,
            selected: Boolean,
            removable: Boolean,
            onClick: () -> Unit,
            onRemove: () -> Unit = {},
            onLongClick: (() -> Unit)? = null,
        ) {
            name.text = label
            itemView.isSelected = selected
            itemView.setOnClickListener { onClick() }
            itemView.setOnLongClickListener(onLongClick?.let { { _ -> it(); true } })
            remove.visibility = if (removable) View.VISIBLE else View.GONE
            remove.setOnClickListener { onRemove() }
        }
    }
}
