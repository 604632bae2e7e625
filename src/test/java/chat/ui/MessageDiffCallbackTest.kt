/*
 * Checks MessageDiffCallback on two text messages with equal text but a different sender and id:
 * they count as the same item, yet their contents differ, so the row is bound again; an equal copy
 * needs no rebind.
 */
package chat.ui

import messages.TextMessage
import model.ChatMessage
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MessageDiffCallbackTest {
    @Test
    fun anotherMessageWithTheSameTextIsBoundAgain() {
        val callback = MessageDiffCallback<ChatMessage>()
        val first = TextMessage("hi", "Ann", "user-1", "10:00", "m-1", isSelf = false, avatar = null)
        val second = first.copy(senderName = "Bob", senderUserId = "user-2", messageId = "m-2")

        assertTrue(callback.areItemsTheSame(first, second))
        assertFalse(callback.areContentsTheSame(first, second))
        assertTrue(callback.areContentsTheSame(first, first.copy()))
    }
}
