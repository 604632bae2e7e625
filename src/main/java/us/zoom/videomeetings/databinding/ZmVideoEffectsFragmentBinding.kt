/*
 * Inflates zm_video_effects_fragment and keeps its root view together with the view whose id is
 * recyclerView. The constructor is private, so inflate is the only way to get a binding.
 */
package us.zoom.videomeetings.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import us.zoom.videomeetings.R

/** Binds layout/zm_video_effects_fragment. */
class ZmVideoEffectsFragmentBinding private constructor(
    private val rootView: View,
    val recyclerView: RecyclerView,
) : ViewBinding {
    override fun getRoot(): View = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ZmVideoEffectsFragmentBinding {
            val root = inflater.inflate(R.layout.zm_video_effects_fragment, parent, attachToParent)
            // requireViewById throws IllegalArgumentException when the layout has no view with
            // this id, so a missing view fails at inflation rather than at first use.
            return ZmVideoEffectsFragmentBinding(root, ViewCompat.requireViewById(root, R.id.recyclerView))
        }
    }
}
