package app.plugins

/** The meeting's chat as the meeting core drives it: load the history, send text, and name the chat. */
interface ChatPlugin {
    suspend fun loadChatMessages()

    suspend fun sendTextMessage(message: String)

    fun setUuid(uuid: String)
}
