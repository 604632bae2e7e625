/*
 * Checks that the chat panel view model's items flow follows the panel repository. Each
 * setOptDefs() produces one sorted list, collected on the main dispatcher and delivered by idling
 * the main looper. Clearing the view model store stops the flow. The repository's definitions are
 * read and restored through static calls, so the defaults are put back in finally whether or not
 * an assertion fails.
 */
package us.zoom.zimmsg.chatlist.panel.viewmodel

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import us.zoom.proguard.ChatPanelItem
import us.zoom.zimmsg.chatlist.panel.data.MMCLPanelRepository
import us.zoom.zimmsg.chatlist.panel.data.MMChatPanelOptDef

@RunWith(RobolectricTestRunner::class)
class MMChatListPanelViewModelTest {

    @Test
    fun optionsComeSortedAndReloadWhenTheRepositorySignals() {
        val defaults = MMCLPanelRepository.loadOptDefs()
        val store = ViewModelStore()
        val viewModel = ViewModelProvider(store, ViewModelProvider.NewInstanceFactory())[MMChatListPanelViewModel::class.java]
        // Main.immediate runs the collector on the main looper, which the test drives with idle().
        val scope = CoroutineScope(Dispatchers.Main.immediate)
        val received = mutableListOf<List<Int?>>()
        scope.launch { viewModel.getItems().collect { items -> received += items.map { it.sortKey() } } }
        try {
            MMCLPanelRepository.setOptDefs(
                listOf(3, null, 1).map { MMChatPanelOptDef(ChatPanelItem(0, it)) } + MMChatPanelOptDef(null)
            )
            shadowOf(Looper.getMainLooper()).idle()
            MMCLPanelRepository.setOptDefs(listOf(MMChatPanelOptDef(ChatPanelItem(0, 7))))
            shadowOf(Looper.getMainLooper()).idle()
            // The definition with no item is dropped and null sort keys come first, so [3, null,
            // 1, no item] arrives as [null, 1, 3]. Exactly two lists also means nothing was
            // collected before the first setOptDefs().
            assertEquals(listOf(listOf(null, 1, 3), listOf(7)), received)

            // Once cleared, the view model no longer follows the repository.
            store.clear()
            MMCLPanelRepository.setOptDefs(defaults)
            shadowOf(Looper.getMainLooper()).idle()
            // Still two lists: the change made after store.clear() never reaches the collector.
            assertEquals(2, received.size)
        } finally {
            scope.cancel()
            MMCLPanelRepository.setOptDefs(defaults)
        }
    }
}
