package listeners

/** Told of changes to the local meeting; each method does nothing unless overridden. */
interface MeetingListener {
    fun onVideoUpdate(enabled: Boolean) {}
    fun onAudioUpdate(enabled: Boolean) {}
    fun onPublicChatChanged(enabled: Boolean) {}
    fun onPrivateChatChanged(enabled: Boolean) {}
}
