/*
 * Turns the repository's panel option definitions into a sorted flow of panel items. Each change
 * signal from the repository's LiveData, and each direct call to loadOptList, loads the
 * definitions again and emits them. The observer is registered in init and removed in onCleared.
 */
package us.zoom.zimmsg.chatlist.panel.viewmodel

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import us.zoom.proguard.ChatPanelItem
import us.zoom.zimmsg.chatlist.panel.data.MMCLPanelRepository
import us.zoom.zimmsg.chatlist.panel.data.MMChatPanelOptDef

class MMChatListPanelViewModel : ViewModel() {
    companion object {
        private const val TAG = "MMChatListPanelViewModel"
    }

    /**
     * With no replay, a list emitted while nothing collects is dropped, so collect before loading.
     */
    private val optionsFlow = MutableSharedFlow<List<MMChatPanelOptDef>>()
    private val items = optionsFlow.map { options ->
        options.mapNotNull {
            // Options without an item are skipped.
            it.item
        }.sortedWith(OptComparator())
    }
    private val observer = ListChangeObserver()

    init {
        viewModelScope.launch {
            // observeForever holds this observer until it is removed.
            MMCLPanelRepository.optListChangedLiveData().observeForever(observer)
        }
    }

    private inner class ListChangeObserver : Observer<Unit> {
        override fun onChanged(t: Unit) {
            loadOptList()
        }
    }

    fun getItems(): Flow<List<ChatPanelItem>> {
        return items
    }

    fun loadOptList() {
        viewModelScope.launch {
            optionsFlow.emit(MMCLPanelRepository.loadOptDefs())
        }
    }

    override fun onCleared() {
        // Without this, the repository would keep calling a cleared ViewModel.
        MMCLPanelRepository.optListChangedLiveData().removeObserver(observer)
    }
}
