/*
 * Shows the 3D avatar picker and routes user actions to the view model's avatar use case. onCreate
 * obtains the view model from the dependency container's factory. onViewCreated then starts event
 * collection and attaches the adapter. Clicks call the use case, and a refreshVideoEffects call
 * follows only when the use case returns true. View model events are collected through
 * AvatarStateCollector only while the view is resumed, and that collector calls back into this
 * fragment.
 */
package us.zoom.feature.videoeffects.ui.avatar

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
import us.zoom.proguard.AvatarItem
import us.zoom.proguard.ToastHelper
import us.zoom.videomeetings.R

class Zm3DAvatarFragment : ZmAbsVideoEffectsFragment() {
    companion object {
        private const val TAG = "Zm3DAvatarFragment"
        private const val DEFAULT_VERSION = 1
        private const val TIMEOUT_MS = 1000
    }

    /**
     * Assigned in onCreate, so it is ready before onViewCreated registers events and click
     * listeners that read it.
     */
    private lateinit var viewModel: Zm3DAvatarViewModel

    override fun getLogTag(): String = TAG

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = ZmVideoEffectsServiceImpl.getInstance()
        // Scoping the provider to this fragment makes it return the same view model instance
        // across configuration changes.
        viewModel = ViewModelProvider(
            this,
            app.videoEffectsDiContainer.viewModelFactory(),
        ).get(Zm3DAvatarViewModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        registerEvents()
        setupAvatarAdapter()
    }

    private fun onClickAvatarItem(item: AvatarItem) {
        ZMLog.d(TAG, "onClickAvatarItem() called, item=$item")
        // Taps are ignored while the use case reports it is still processing, so applies do not
        // overlap.
        if (viewModel.avatarUseCase.isProcessing()) return
        if (viewModel.avatarUseCase.applyAvatar(item)) {
            refreshVideoEffects()
        }
    }

    private fun onClickRemoveItem(item: AvatarItem) {
        ZMLog.d(TAG, "onClickRemoveItem() called, item=$item")
        if (viewModel.avatarUseCase.removeAvatar(item)) {
            refreshVideoEffects()
        }
    }

    private fun onClickBtnAdd(isMaxReached: Boolean) {
        ZMLog.d(TAG, "onClickBtnAdd() called")
        // When the limit is reached, only a toast is shown and the use case is never called.
        if (isMaxReached) {
            ToastHelper.show(
                context?.getString(R.string.zm_video_effects_toast_exceed_max_customized_avatar_count_371962),
                Toast.LENGTH_LONG,
            )
            return
        }
        if (viewModel.avatarUseCase.addCustomizedAvatar()) {
            refreshVideoEffects()
        }
    }

    private fun onLongClickCustomizedAvatarItem(item: AvatarItem) {
        ZMLog.d(TAG, "onLongClickCustomezedAvatarItem() called, item=$item")
        // Long presses are dropped while processing, just as in onClickAvatarItem.
        if (viewModel.avatarUseCase.isProcessing()) return
        viewModel.showAvatarActions(item)
    }

    private fun setupAvatarAdapter() {
        AvatarAdapter(
            ZmVideoEffectsServiceImpl.getInstance()
                .videoEffectsDiContainer
                .avatarSource(),
        ).also {
            // The listener sends taps on the add entry to onClickBtnAdd. All other taps, remove
            // taps and long presses go to their own handlers.
            it.setListener(object : AvatarAdapter.OnAvatarActionListener {
                override fun onItemClick(item: AvatarItem) {
                    // the "add" entry reports whether the customized avatar limit is reached
                    if (item.isAddButton) {
                        onClickBtnAdd(viewModel.avatarUseCase.isMaxCustomizedCountReached(item))
                    } else {
                        onClickAvatarItem(item)
                    }
                }

                override fun onRemoveClick(item: AvatarItem) {
                    onClickRemoveItem(item)
                }

                override fun onItemLongClick(item: AvatarItem) {
                    onLongClickCustomizedAvatarItem(item)
                }
            })
        }.also {
            // binding is taken from the base fragment and must already be inflated when
            // onViewCreated runs.
            binding.recyclerView.adapter = it
        }
    }

    private fun registerEvents() {
        // Using the view lifecycle's scope cancels collection when the view is destroyed, even if
        // the fragment itself survives.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                // Collection restarts on each return to RESUMED, and each restart creates a new
                // collector bound to this fragment.
                viewModel.events.collect(AvatarStateCollector(this@Zm3DAvatarFragment))
            }
        }
    }
}
