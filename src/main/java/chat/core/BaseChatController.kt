/*
 * Holds one chat's message list and checks every outgoing text, file or image send against four
 * permission flags before passing it to subclass hooks. An empty peers list means the whole chat
 * and any other list means selected peers. Files and images are resolved from a Uri, uploaded
 * through chatFileUploader, and the returned url goes to sendUploadedFile or sendUploadedImage.
 * Subclasses supply fetchMessages and report incoming messages through addMessage or
 * replaceMessages, which update messages and notify every ChatListener. setUuid passes the same
 * uuid to the uploader.
 */
package chat.core

import android.net.Uri
import app.files.PlatformFile
import app.files.UtilsProvider
import app.plugins.ChatPlugin
import base.BaseController
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import listeners.ChatListener
import messages.ChatMessage
import observability.Logger
import upload.PendingUpload

/**
 * The flags split permissions by content (text, or files with images counted as files) and by
 * audience: the ToAll flags apply when peers is empty, the ToPeers flags when it is not.
 */
abstract class BaseChatController internal constructor(
    private val platformUtilsProvider: UtilsProvider,
    private val canSendTextToAll: Boolean,
    private val canSendFilesToAll: Boolean,
    private val canSendTextToPeers: Boolean,
    private val canSendFilesToPeers: Boolean,
    private val chatFileUploader: ChatFileUploader,
    private val scope: CoroutineScope
) : ChatPlugin,
    BaseController<ChatListener>(),
    NetworkResult {
    companion object {
        /**
         * Only these two exact strings pass the image check, so a file reporting image/gif is
         * rejected before any upload.
         */
        private val allowedImageTypes = listOf("image/jpeg", "image/png")
    }

    private var chatUuid: String? = null

    /** The chat's uuid as setUuid gave it (its public and private messages share it); empty until then. */
    val uuid: String
        get() = chatUuid.orEmpty()
    /**
     * Changed in place by addMessage and replaceMessages and handed to listeners as this same list
     * object, so a listener holding it sees later changes.
     */
    open val messages = ArrayList<ChatMessage>()
    private val pendingUploads: List<PendingUpload> = ArrayList()

    open suspend fun sendFileMessage(uri: Uri, peers: List<String>) {
        Logger.debug("AcmeChat.sendFileMessage")
        if ((peers.isEmpty() && !canSendFilesToAll)) {
            Logger.debug("sendFileMessageToPeers::chat_permission_denied")
            throw UnsupportedOperationException("not allowed to send file message")
        }
        if ((peers.isNotEmpty() && !canSendFilesToPeers)) {
            Logger.debug("sendFileMessageToPeers::private_chat_permission_denied")
            throw UnsupportedOperationException("not allowed to send file message to selected peers")
        }

        // A null from getFile becomes a plain Exception, which callers cannot tell apart by type
        // from an upload failure.
        val file =
            platformUtilsProvider.getPlatformUtils().getFile(uri) ?: run {
                Logger.debug("sendFileMessageToPeers::chat_read_file_failed")
                throw Exception("Requested file doesn't exist or is missing read permission")
            }

        sendFileMessageInternal(file, peers)
    }

    open suspend fun sendImageMessage(uri: Uri, peers: List<String>) {
        Logger.debug("AcmeChat.sendImageMessage")
        // Images use the same file flags as sendFileMessage; the image type is checked only after
        // the Uri resolves.
        if ((peers.isEmpty() && !canSendFilesToAll)) {
            Logger.warn("sendImageMessageToPeers::permission_denied")
            throw UnsupportedOperationException("not allowed to send file message")
        }
        if ((peers.isNotEmpty() && !canSendFilesToPeers)) {
            Logger.warn("sendImageMessageToPeers::permission_denied")
            throw UnsupportedOperationException("not allowed to send file message to selected peers")
        }
        val file =
            platformUtilsProvider.getPlatformUtils().getFile(uri)
                ?: run {
                    Logger.warn("sendImageMessage::required_argument_image_can_not_be_empty")
                    throw Exception("Requested image doesn't exist or is missing read permission")
                }

        sendImageMessageInternal(file, peers)
    }

    /**
     * A fetch failure is logged and swallowed, leaving messages as they were.
     */
    override suspend fun loadChatMessages() {
        try {
            replaceMessages(fetchMessages())
        } catch (e: Exception) {
            Logger.error("ChatController::loadChatMessages::error", e)
        }
    }

    override suspend fun sendTextMessage(message: String) {
        sendTextMessageToPeers(message, listOf())
    }

    open suspend fun sendTextMessageToPeers(message: String, peers: List<String>) {
        Logger.debug("AcmeChat.sendTextMessage")
        if ((peers.isEmpty() && !canSendTextToAll)) {
            Logger.warn("sendMessageToPeers::public_chat_permission_denied")

            throw UnsupportedOperationException("not allowed to send text message")
        }
        if ((peers.isNotEmpty() && !canSendTextToPeers)) {
            Logger.warn("sendMessageToPeers::private_chat_permission_denied")
            throw UnsupportedOperationException("not allowed to send text message to selected peers")
        }
        // Emptiness is checked after permissions, so a denied caller gets
        // UnsupportedOperationException even for an empty message; whitespace-only text passes.
        if (message.isEmpty()) {
            Logger.warn("sendTextMessage::message_can_not_be_empty")
            throw IllegalArgumentException("message can not be empty")
        }

        sendTextMessageInternal(message, peers)
    }

    /**
     * sendFileMessage but internal once checks passes
     */
    private suspend fun sendFileMessageInternal(file: PlatformFile, peers: List<String>) {
        val result = chatFileUploader.upload(file)
        when (result) {
            is ChatFileUploader.UploadResult.Failure -> {
                Logger.warn("sendFileMessage::failure_upload_file")
                throw Exception("Failed to upload file")
            }

            is ChatFileUploader.UploadResult.Success -> {
                // The name and size come from the local PlatformFile, and only the url comes from
                // the upload result.
                sendUploadedFile(
                    url = result.url,
                    fileName = file.name,
                    size = file.size,
                    peers = peers,
                )
            }
        }
    }

    /**
     * sendImageMessage but internal once checks passes
     */
    private suspend fun sendImageMessageInternal(file: PlatformFile, peers: List<String>) {
        if(!allowedImageTypes.contains(file.mimeType)){
            Logger.warn("sendImageMessage::image_type_not_supported")
            throw UnsupportedOperationException("Unsupported image file found -> ${file.mimeType}")
        }

        val result = chatFileUploader.upload(file)
        when (result) {
            is ChatFileUploader.UploadResult.Failure -> {
                Logger.warn("sendImageMessage::${result.reason}")
                throw Exception("Failed to upload image")
            }
            is ChatFileUploader.UploadResult.Success -> {
                sendUploadedImage(url = result.url, peers = peers)
            }
        }
    }

    /**
     * Stores the uuid behind the uuid property and gives it to the uploader so both hold the same
     * value.
     */
    override fun setUuid(uuid: String) {
        chatUuid = uuid
        chatFileUploader.setUuid(uuid)
    }

    @Throws(IOException::class)
    protected abstract suspend fun fetchMessages(): List<ChatMessage>

    protected abstract suspend fun sendTextMessageInternal(message: String, peers: List<String>)

    protected abstract suspend fun sendUploadedFile(
        url: String,
        fileName: String,
        size: Long,
        peers: List<String>,
    )

    protected abstract suspend fun sendUploadedImage(url: String, peers: List<String>,
    )

    protected fun addMessage(newMessage: ChatMessage) {
        messages.add(newMessage)
        // Each listener gets the single new message first, then the whole list that now includes
        // it.
        notifyListeners { listener ->
            listener.onMessageAdded(newMessage)
            listener.onMessagesUpdated(messages)
        }
    }


    protected fun replaceMessages(newMessages: List<ChatMessage>) {
        messages.clear()
        messages.addAll(newMessages)
        // An empty result still clears messages but sends no onMessagesUpdated call.
        if (newMessages.isNotEmpty()) {
            notifyListeners { it.onMessagesUpdated(messages) }
        }
    }



    protected fun formatMessageTime(time: Long?): String {
        // Times are in seconds and formatTime takes milliseconds, so 90 becomes 90000; a null time
        // throws IllegalStateException from error().
        return platformUtilsProvider.getPlatformUtils().formatTime(time?.times(1000) ?: error("Message time is null"))
    }

}
