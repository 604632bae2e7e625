/*
 * Turns avatar callbacks and user actions into a stream of AvatarUiState events for the avatar
 * screen. It registers itself with the callback data source and the emitter when built and removes
 * itself in onCleared, so it listens only while the view model is alive. Changes, removals and
 * download results become refresh events, and a successful download first applies the element or
 * opens the creator. For custom items, showAvatarActions builds edit, optional delete and download
 * actions whose handlers work through the use cases and then close the sheet.
 */
package us.zoom.feature.videoeffects.ui.avatar

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import us.zoom.core.helper.ZMLog
import us.zoom.proguard.AvatarItem
import us.zoom.proguard.AvatarUiState
import us.zoom.proguard.AvatarUseCase
import us.zoom.proguard.CallbackDataSource
import us.zoom.proguard.CallbackListener
import us.zoom.proguard.CusAvatarUseCase
import us.zoom.proguard.EffectCallbackListener
import us.zoom.proguard.VbEmitter

class Zm3DAvatarViewModel(
    val callbackDataSource: CallbackDataSource,
    val avatarUseCase: AvatarUseCase,
    val cusAvatarUseCase: CusAvatarUseCase,
    val emitter: VbEmitter
) : ViewModel(), CallbackListener, EffectCallbackListener {

    /**
     * With no replay and no buffer, emit suspends until current collectors take the event, and an
     * event emitted while nothing collects is dropped, so the UI must be collecting to see it.
     */
    private val mutableEvents = MutableSharedFlow<AvatarUiState>()
    val events: SharedFlow<AvatarUiState> = mutableEvents

    init {
        callbackDataSource.addListener(this)
        emitter.addListener(this)
    }

    override fun onAvatarItemChanged(item: AvatarItem) {
        refreshUI()
    }

    override fun launchCreateAvatarUI(item: AvatarItem?) {
        ZMLog.d(TAG, "launchCreateAvatarUI(), item=${item}")
        viewModelScope.launch {
            // A null item still launches the creator, just without a type or index.
            if (item == null) {
                mutableEvents.emit(
                    AvatarUiState(
                    launchCreateAvatar = true
                ))
            } else {
                mutableEvents.emit(
                    AvatarUiState(
                    launchCreateAvatar = true,
                    createAvatarType = item.type,
                    createAvatarIndex = item.index
                ))
            }
        }
    }

    override fun onAvatarItemRemoved(item: AvatarItem) {
        refreshUI()
    }

    /**
     * The avatar list is reloaded and a refresh is sent even when delete reports false; the caller
     * only gets that result back.
     */
    fun deleteAvatar(item: AvatarItem): Boolean {
        val deleted = cusAvatarUseCase.delete(item)
        avatarUseCase.reload()
        refreshUI()
        return deleted
    }
    fun isItemEditable(item: AvatarItem): Boolean {
        return avatarUseCase.isEditable(item)
    }
    fun canDownloadItem(item: AvatarItem): Boolean {
        return avatarUseCase.canDownload(item)
    }
    private fun refreshUI() {
        viewModelScope.launch {
            mutableEvents.emit(
                AvatarUiState(
                needRefresh = true
            ))
        }
    }

    /**
     * Hiding the sheet and the following refresh are launched as two separate coroutines, so the
     * UI gets two events.
     */
    fun dismissAvatarActions() {
        viewModelScope.launch {
            mutableEvents.emit(
                AvatarUiState(
                showBottomSheet = false
            ))
        }
        refreshUI()
    }
    /**
     * Returns false and shows nothing for non-custom items; for a custom item it returns true once
     * the sheet event is launched.
     */
    fun showAvatarActions(item: AvatarItem): Boolean {
        if (!item.isCustom) {
            return false
        }
        val actions = mutableListOf<AvatarAction>()
        actions.add(AvatarAction.EditAction(
            onEdit = { target ->
                if (isItemEditable(target)) launchCreateAvatarUI(target)
                dismissAvatarActions()
            }
        ))

        // Delete is offered only when the use case allows it, so the sheet holds two or three
        // actions.
        if (avatarUseCase.canDelete()) {
            actions.add(
                AvatarAction.DeleteAction(
                onDelete = { target ->
                    deleteAvatar(target)
                    dismissAvatarActions()
                }
            ))
        }
        actions.add(
            AvatarAction.DownloadAction(
                onDownload = { target ->
                    if (canDownloadItem(target)) avatarUseCase.download(target)
                    dismissAvatarActions()
                }
        ))
        if (actions.size > 0) {
            viewModelScope.launch {
                mutableEvents.emit(AvatarUiState(
                    showBottomSheet = true,
                    actionState = Zm3DAvaterActionState(
                        targetItem = item,
                        actions = actions,
                        onCancel = {
                            dismissAvatarActions()
                        }
                    )
                ))
            }
        }
        return true
    }

    /**
     * Unregisters from both sources added in init so they no longer hold or call this view model.
     */
    override fun onCleared() {
        callbackDataSource.removeListener(this)
        emitter.removeListener(this)
        super.onCleared()
    }

    class ViewModelFactory(
        val callbackDataSource: CallbackDataSource,
        val avatarUseCase: AvatarUseCase,
        val cusAvatarUseCase: CusAvatarUseCase,
        val emitter: VbEmitter
    ) : ViewModelProvider.Factory {
        /**
         * Always builds a Zm3DAvatarViewModel whatever modelClass asks for, using an unchecked
         * cast to T.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return Zm3DAvatarViewModel(callbackDataSource, avatarUseCase, cusAvatarUseCase, emitter)
                    as T
        }
    }

    override fun onCustom3DAvatarAllElementsInDefaultComponentDownloaded(
        result: Boolean
    ) {
        ZMLog.d(
            TAG,
            "onCustom3DAvatarAllElementsInDefaultComponentDownloaded() called, result=${result}"
        )
        // Opens the creator with no item only on success; a refresh is sent either way.
        if (result) {
            launchCreateAvatarUI()
        }
        refreshUI()
    }

    override fun onFaceMakeupDataDownloaded(
        result: Boolean,
        type: Int,
        index: Int,
        category: Int
    ) {
        // Only downloads with category 5 are handled; any other category returns before logging.
        if (category != 5) {
            return
        }
        ZMLog.d(
            TAG,
            "onFaceMakeupDataDownloaded() called with: result = [${result}], type = [${type}], index = [${index}], category = [${category}]"
        )
        if (result) {
            avatarUseCase.applyElement(type, index)
        }
        refreshUI()
    }

    override fun onCustom3DAvatarAllElementsInAvatarDownloaded(
        result: Boolean,
        type: Int,
        index: Int
    ) {
        ZMLog.d(
            TAG,
            "onCustom3DAvatarAllElementsInAvatarDownloaded() called, result=${result}, type=${type}, index=${index}"
        )
        // On success the downloaded element for this type and index is applied before the list
        // refreshes.
        if (result) {
            avatarUseCase.applyElement(type, index)
        }
        refreshUI()
    }

    companion object {
        private const val TAG = "Zm3DAvatarViewModel"
    }
}
