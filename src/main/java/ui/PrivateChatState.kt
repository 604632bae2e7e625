package ui

/** The private chat for this participant: not allowed, turned off, or on with the chat's [id]. */
sealed class PrivateChatState {
    object Unavailable : PrivateChatState()
    object Disabled : PrivateChatState()
    class Enabled(val id: String) : PrivateChatState()
}
