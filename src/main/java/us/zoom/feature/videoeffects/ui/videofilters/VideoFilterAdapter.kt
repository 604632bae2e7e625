package us.zoom.feature.videoeffects.ui.videofilters

import us.zoom.feature.videoeffects.data.VideoFilterDataSource
import us.zoom.feature.videoeffects.ui.ZmVideoEffectsAdapter
import us.zoom.proguard.VbStateEvent

/** The filter grid. */
class VideoFilterAdapter(private val source: VideoFilterDataSource) : ZmVideoEffectsAdapter<VbStateEvent>() {
    interface Listener {
        fun onClickVFItem(item: VbStateEvent)
    }

    private var listener: Listener? = null

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    override val items: List<VbStateEvent>
        get() = source.items

    override fun bind(holder: ItemHolder, item: VbStateEvent) {
        holder.show(item.name, selected = source.isSelected(item), removable = false, onClick = { listener?.onClickVFItem(item) })
    }
}
