/*
 * Connects the virtual background emitter to the UI. It registers itself as a listener when
 * created and unregisters in onCleared. Item changes become empty events on a shared flow. Avatar,
 * effect and state callbacks are passed to EventBridge with this view model as the source. The
 * nested Factory builds it from a use case and an emitter.
 */
package us.zoom.feature.videoeffects.ui.virtualbackground

import androidx.compose.runtime.internal.StabilityInferred
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import us.zoom.proguard.AvatarItem
import us.zoom.proguard.EffectCallbackListener
import us.zoom.proguard.EventBridge
import us.zoom.proguard.VbEmitter
import us.zoom.proguard.VbUseCase
import us.zoom.proguard.VideoEffect
import us.zoom.proguard.VideoFilterItem
import us.zoom.proguard.VirtualBackgroundItem

@StabilityInferred(parameters = 0)
class ZmVirtualBackgroundViewModel(
    val vbUseCase: VbUseCase,
    val emitter: VbEmitter
) : ViewModel(), EffectCallbackListener {

    companion object {
        private const val TAG = "ZmVirtualBackgroundViewModel"
    }

    /**
     * Created with the default replay of 0, so an event emitted while nothing collects, such as
     * while the fragment is paused, is not delivered later.
     */
    private val mutableEvents = MutableSharedFlow<Any>()
    val events: SharedFlow<Any> = mutableEvents

    init {
        // Paired with removeListener in onCleared, so the emitter stops calling this instance once
        // it is cleared.
        emitter.addListener(this)
    }

    /**
     * The emitter callbacks are not suspending, so the suspending emit runs in a coroutine tied to
     * this view model's lifetime.
     */
    private fun refreshUI() {
        viewModelScope.launch {
            // The payload carries no data; collectors only react to the fact that something
            // changed.
            mutableEvents.emit(Object())
        }
    }

    override fun onItemChanged(item: VirtualBackgroundItem) {
        refreshUI()
    }

    /**
     * This callback and the others below forward to EventBridge without touching this view model's
     * own flow.
     */
    override fun onAvatarItemAdded(item: AvatarItem) {
        EventBridge.notifyAvatarItemAdded(this, item)
    }

    override fun onEffectAdded(effect: VideoEffect) {
        EventBridge.notifyEffectAdded(this, effect)
    }

    override fun onStateEventAdded(item: VideoFilterItem) {
        EventBridge.notifyStateEventAdded(this, item)
    }

    override fun onAvatarItemRemoved(item: AvatarItem) {
        EventBridge.notifyAvatarItemRemoved(this, item)
    }

    override fun onEffectRemoved(effect: VideoEffect) {
        EventBridge.notifyEffectRemoved(this, effect)
    }

    override fun onStateEventRemoved(item: VideoFilterItem) {
        EventBridge.notifyStateEventRemoved(this, item)
    }

    override fun onAvatarItemChanged(item: AvatarItem) {
        EventBridge.notifyAvatarItemChanged(this, item)
    }

    override fun onCleared() {
        emitter.removeListener(this)
        super.onCleared()
    }

    class Factory(
        val vbUseCase: VbUseCase,
        val emitter: VbEmitter,
    ) : ViewModelProvider.Factory {
        /**
         * modelClass is not examined; each call builds a new instance sharing the same use case
         * and emitter.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return ZmVirtualBackgroundViewModel(vbUseCase, emitter) as T
        }
    }
}
