package us.zoom.feature.videoeffects.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import us.zoom.core.helper.ZMLog
import us.zoom.videomeetings.databinding.ZmVideoEffectsFragmentBinding

/** A video-effects tab: a grid of effect items in binding.recyclerView. */
abstract class ZmAbsVideoEffectsFragment : Fragment() {
    private var _binding: ZmVideoEffectsFragmentBinding? = null

    /** Set from onCreateView to onDestroyView. */
    val binding: ZmVideoEffectsFragmentBinding
        get() = checkNotNull(_binding) { "${getLogTag()} has no view" }

    abstract fun getLogTag(): String

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ZmVideoEffectsFragmentBinding.inflate(inflater, container, false).also { _binding = it }.root

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    /** Redraws the effect items from their data source. */
    fun refreshVideoEffects() {
        ZMLog.d(getLogTag(), "refreshVideoEffects() called")
        _binding?.recyclerView?.adapter?.notifyDataSetChanged()
    }
}
