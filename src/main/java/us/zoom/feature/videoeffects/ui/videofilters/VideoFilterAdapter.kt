package us.zoom.feature.videoeffects.ui.videofilters

import us.zoom.feature.videoeffects.data.VideoFilterDataSource
import us.zoom.feature.videoeffects.ui.ZmVideoEffectsAdapter
import us.zoom.proguard.VideoFilterItem

/** The filter grid. */
class VideoFilterAdapter(private val source: VideoFilterDataSource) : ZmVideoEffectsAdapter<VideoFilterItem>() {
    interface Listener {
        fun onClickVFItem(item: VideoFilterItem)
    }

    private var listener: Listener? = null

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    override val items: List<VideoFilterItem>
        get() = source.items

    override fun bind(holder: ItemHolder, item: VideoFilterItem) {
        holder.show(item.name, selected = source.isSelected(item), removable = false, onClick = { listener?.onClickVFItem(item) })
    }
}
