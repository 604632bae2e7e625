/*
 * Shows the video filter list and applies the user's pick. onCreate must run first so that the
 * lateinit view model exists before onViewCreated wires the adapter and starts collecting the view
 * model's events. Clicks go through handleItemClick, where items blocked by avatars only raise a
 * toast; otherwise the use case selects the item, and the effects are refreshed if it reports a
 * change. Signals from the view model also trigger refreshVideoEffects while the view is resumed.
 */
package us.zoom.feature.videoeffects.ui.videofilters

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.launch
import us.zoom.core.helper.ZMLog
import us.zoom.feature.videoeffects.data.ZmVideoEffectsServiceImpl
import us.zoom.feature.videoeffects.ui.ZmAbsVideoEffectsFragment
import us.zoom.proguard.ToastHelper
import us.zoom.proguard.VideoFilterItem
import us.zoom.videomeetings.R

class ZmVideoFilterFragment : ZmAbsVideoEffectsFragment() {

    companion object {
        private const val TAG = "ZmVideoFilterFragment"
    }

    override fun getLogTag(): String = TAG

    private lateinit var viewModel: ZmVideoFilterViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to the fragment, not its view, so the view model and its listener registrations
        // survive view recreation.
        viewModel = ViewModelProvider(
            this,
            ZmVideoEffectsServiceImpl.getInstance().videoEffectsDiContainer.videoFilterViewModelFactory
        )[ZmVideoFilterViewModel::class.java]
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Relies on viewLifecycleOwner, so it can only run once the view exists.
        registerEvents()
        val adapter = VideoFilterAdapter(ZmVideoEffectsServiceImpl.getInstance().videoEffectsDiContainer.vFDataSource)
        adapter.setListener(object : VideoFilterAdapter.Listener {
            override fun onClickVFItem(item: VideoFilterItem) {
                handleItemClick(item)
            }
        })
        binding.recyclerView.adapter = adapter
    }

    private fun handleItemClick(item: VideoFilterItem) {
        ZMLog.d(TAG, "onClickVFItem() called, item=$item")
        // Checked before selection, so an avatar-blocked item never changes the current selection.
        if (viewModel.vFUseCase.isDisabledByAvatar(item)) {
            ToastHelper.show(
                context?.getString(R.string.zm_video_effects_toast_filter_unavailable_with_avatars_210764),
                Toast.LENGTH_LONG
            )
            return
        }
        // A false result from selectItem skips the refresh.
        if (viewModel.vFUseCase.selectItem(item)) {
            refreshVideoEffects()
        }
    }

    // Refreshes the list each time the view model signals a change while the view is resumed.
    private fun registerEvents() {
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                viewModel.events.collect { refreshVideoEffects() }
            }
        }
    }
}
