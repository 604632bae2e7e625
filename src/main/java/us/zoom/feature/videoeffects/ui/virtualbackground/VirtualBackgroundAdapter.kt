package us.zoom.feature.videoeffects.ui.virtualbackground

import us.zoom.feature.videoeffects.data.VirtualBackgroundDataSource
import us.zoom.feature.videoeffects.ui.ZmVideoEffectsAdapter
import us.zoom.proguard.VirtualBackgroundItem
import us.zoom.videomeetings.R

/** The background grid; images added by the user can be removed. */
class VirtualBackgroundAdapter(private val source: VirtualBackgroundDataSource) : ZmVideoEffectsAdapter<VirtualBackgroundItem>() {
    interface Listener {
        fun onItemClick(item: VirtualBackgroundItem)

        fun onItemRemove(item: VirtualBackgroundItem)
    }

    private var listener: Listener? = null

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    override val items: List<VirtualBackgroundItem>
        get() = source.items

    override fun bind(holder: ItemHolder, item: VirtualBackgroundItem) {
        holder.show(
            if (item.isAddItem()) holder.itemView.context.getString(R.string.zm_video_effects_add_image) else item.name,
            selected = source.isSelected(item),
            removable = item.isCustom,
            onClick = { listener?.onItemClick(item) },
            onRemove = { listener?.onItemRemove(item) },
        )
    }
}
