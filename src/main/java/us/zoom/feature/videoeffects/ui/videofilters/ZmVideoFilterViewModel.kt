/*
 * Relays callbacks about face makeup downloads and filter selection changes to the UI as bare
 * signals. The view model registers with both the callback source and the emitter when created and
 * unregisters in onCleared, so it hears callbacks for its whole lifetime. Each relevant callback
 * calls refreshUI, which emits a payload-free object on the shared flow that the fragment
 * collects.
 */
package us.zoom.feature.videoeffects.ui.videofilters

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import us.zoom.core.helper.ZMLog
import us.zoom.proguard.CallbackDataSource
import us.zoom.proguard.CallbackListener
import us.zoom.proguard.EffectCallbackListener
import us.zoom.proguard.VbEmitter
import us.zoom.proguard.VideoFilterItem
import us.zoom.proguard.VideoFilterUseCase

internal class ZmVideoFilterViewModel(
    val callbackDataSource: CallbackDataSource,
    val vFUseCase: VideoFilterUseCase,
    val vBEmitter:VbEmitter
) : ViewModel(), CallbackListener, EffectCallbackListener {

    companion object {
        private const val TAG = "ZmVideoFilterViewModel"
    }

    class Factory(
        val callbackDataSource: CallbackDataSource,
        val vFUseCase: VideoFilterUseCase,
        val vBEmitter:VbEmitter
    ) : ViewModelProvider.Factory {
        /**
         * Ignores modelClass, and every call builds a new ZmVideoFilterViewModel from the same
         * three dependencies.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return ZmVideoFilterViewModel(callbackDataSource, vFUseCase, vBEmitter) as T
        }
    }

    /**
     * Has no replay and no buffer, so emit waits for active collectors, and signals sent while
     * nothing collects are dropped.
     */
    private val mutableEvents: MutableSharedFlow<Any> = MutableSharedFlow()
    val events: SharedFlow<Any>
        get() = mutableEvents

    init {
        callbackDataSource.addListener(this)
        vBEmitter.addListener(this)
    }

    override fun onCleared() {
        callbackDataSource.removeListener(this)
        vBEmitter.removeListener(this)
        super.onCleared()
    }

    private fun refreshUI() {
        // Launched in viewModelScope because emit suspends, and the coroutine is cancelled when
        // the view model is cleared.
        viewModelScope.launch {
            mutableEvents.emit(Any())
        }
    }

    override fun onFaceMakeupDataDownloaded(result: Boolean, type: Int, index: Int, category: Int) {
        // Only downloads of category 1 concern the filter list.
        if (category != 1) {
            return
        }
        ZMLog.d(TAG, "onFaceMakeupDataDownloaded() called with: result = [$result], type = [$type], index = [$index], category = [$category]")
        // A failed download is not recorded, but the UI is still refreshed below.
        if (result) {
            vFUseCase.onItemDownloaded(type, index)
        }
        refreshUI()
    }

    override fun onFilterSelected(item: VideoFilterItem) {
        refreshUI()
    }

    override fun onFilterDeselected(item: VideoFilterItem) {
        refreshUI()
    }
}
