package com.belrozo.videobox.view.mm

import androidx.annotation.StringRes
import androidx.lifecycle.ViewModel
import com.spayee.applicationlevel.ApplicationLevel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The reminders list and the one-off effects the screen shows: a scroll, a toast, the expired-messages notice. */
class MMRemindersViewModel : ViewModel() {
    private val reminders = MutableStateFlow<List<String>>(emptyList())
    private val scrollPosition = MutableSharedFlow<Int>(extraBufferCapacity = 1)
    private val toastMessage = MutableSharedFlow<Int>(extraBufferCapacity = 1)
    private val expiredCount = MutableSharedFlow<Int>(extraBufferCapacity = 1)

    fun getReminders(): StateFlow<List<String>> = reminders

    /** The position to scroll the list to. */
    fun getScrollPosition(): Flow<Int> = scrollPosition

    /** String resources to show as toasts. */
    fun getToastMessage(): Flow<Int> = toastMessage

    /** How many reminded messages are no longer available. */
    fun getExpiredCount(): Flow<Int> = expiredCount

    /** Shows the reminders whose messages still exist and tells how many are gone. */
    fun setReminders(available: List<String>, expired: Int) {
        reminders.value = available
        expiredCount.tryEmit(expired)
    }

    /** Reads the reminded messages from the messenger of the app. */
    fun loadReminders() {
        val messages = ApplicationLevel.getInstance().messengerInstance.zoomMessenger?.getReminders().orEmpty()
        setReminders(messages.filterNotNull(), messages.count { it == null })
    }

    fun scrollTo(position: Int) {
        scrollPosition.tryEmit(position)
    }

    fun showToast(@StringRes messageId: Int) {
        toastMessage.tryEmit(messageId)
    }
}
