package us.zoom.feature.videoeffects.ui.avatar

import us.zoom.feature.videoeffects.data.AvatarDataSource
import us.zoom.feature.videoeffects.ui.ZmVideoEffectsAdapter
import us.zoom.proguard.AvatarItem
import us.zoom.videomeetings.R

/** The avatar grid; the applied avatar is selected and can be removed. */
class AvatarAdapter(private val source: AvatarDataSource) : ZmVideoEffectsAdapter<AvatarItem>() {
    interface OnAvatarActionListener {
        fun onItemClick(item: AvatarItem)

        fun onRemoveClick(item: AvatarItem)

        fun onItemLongClick(item: AvatarItem)
    }

    private var listener: OnAvatarActionListener? = null

    fun setListener(listener: OnAvatarActionListener) {
        this.listener = listener
    }

    override val items: List<AvatarItem>
        get() = source.items

    override fun bind(holder: ItemHolder, item: AvatarItem) {
        val applied = source.isApplied(item)
        holder.show(
            if (item.isAddButton) holder.itemView.context.getString(R.string.zm_video_effects_add_avatar) else item.name,
            selected = applied,
            removable = applied,
            onClick = { listener?.onItemClick(item) },
            onRemove = { listener?.onRemoveClick(item) },
            onLongClick = { listener?.onItemLongClick(item) },
        )
    }
}
