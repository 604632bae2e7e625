package ui

/** The public chat for this participant: not allowed, turned off, or on with the chat's [id]. */
sealed class PublicChatState {
    object Unavailable : PublicChatState()
    object Disabled : PublicChatState()
    class Enabled(val id: String) : PublicChatState()
}
