/*
 * Keeps one shared socket client and translates between app calls and socket events. The outgoing
 * calls for messages, reactions, reaction removal and channel joins each build a JSONObject and
 * hand it to emit, which sends nothing while no client exists. connect creates the client on first
 * use, registers each inbound event name, connects, and then attaches the handlers. Each handler
 * reads the payload from the third event argument, maps it with Gson to a model object, sometimes
 * tags it with a flag or an event, and posts it on the default EventBus. disconnect drops the
 * client, so the next connect builds a new one and attaches the handlers again.
 */
package unnamed

import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.greenrobot.eventbus.EventBus
import events.SocketEvent
import model.AudioRoomPayload
import model.ChannelPayload
import model.EntityActivitiesPayload
import model.FileAttachment
import model.LinkPreview
import model.LinksPreviewPayload
import model.Mention
import model.MessagePayload
import model.ReactionPayload
import model.RepliesToggledPayload
import org.json.JSONArray
import org.json.JSONObject
import session.AuthSession
import session.SocketEnvelope
import socketio.SocketClient
import socketio.SocketIoFactory
import java.net.URI

object SocketManager {

    private const val TAG = "SocketManager"

    /**
     * Null before the first connect and after disconnect; every call that uses it goes through a
     * safe call except the two handler registrations right after creation.
     */
    private var socket: SocketClient? = null

    /**
     * Builds the SEND_MESSAGE body from the text, the channel and the optional root message, plus
     * a metadata object and a mentions array. A null text, channel or root message drops that key,
     * because org.json's put removes a key when given a null value.
     */
    fun sendMessage(
        message: String?,
        channelUuid: String?,
        rootMessageUuid: String?,
        filesURLSList: ArrayList<FileAttachment>,
        mentions: ArrayList<Mention?>?,
        links: ArrayList<LinkPreview>?,
    ) {

        val msg = JSONObject()
        msg.put("message", message)
        msg.put("channelUuid", channelUuid)
        msg.put("rootMessageUuid", rootMessageUuid)

        // The metadata object is always attached, and it stays empty when there are no files and
        // links is null.
        val metadata = JSONObject()
        if (filesURLSList.isNotEmpty()) {
            val files = JSONArray()
            for (fileItem in filesURLSList) {
                val fileData = JSONObject()
                fileData.put("bucketKey", fileItem.bucketKey)
                fileData.put("type", fileItem.type)
                fileData.put("title", fileItem.title)
                fileData.put("size", fileItem.size)
                // Optional file fields are written only when present, so a file with a null
                // duration and an empty thumbnail yields just bucketKey, type, title and size.
                if (!fileItem.thumbnail.isNullOrEmpty()) {
                    fileData.put("thumbnail", fileItem.thumbnail)
                }
                if (fileItem.duration != null) {
                    fileData.put("duration", fileItem.duration)
                }

                files.put(fileData)
            }
            metadata.put("files", files)
        }

        // A null list leaves out the "links" key, while an empty list still sends an empty array;
        // the type token makes Gson serialize the elements as LinkPreview.
        links?.let { list ->
            var format = Gson().toJson(list, LinkListTypeToken().type)
            // Drop escaped backslashes before parsing the links as a JSON array
            format = format.replace("\\\\", "")
            Log.d(TAG, "format: $format")
            metadata.put("links", JSONArray(format))
        }

        msg.put("metadata", metadata)

        // The key is set only for a non-empty list. A mention with uuid "u1" adds "u1". A mention
        // with no uuid whose text contains "@channel" adds that text with every "@" removed, so
        // "@channel" becomes "channel". Any other entry, including null, is skipped.
        if (!mentions.isNullOrEmpty()) {
            val mentionsArray = JSONArray()
            for (mention in mentions) {
                if (mention != null && !mention.uuid.isNullOrEmpty()) {
                    mentionsArray.put(mention.uuid)
                } else if (mention?.text?.contains("@channel") == true) {
                    mentionsArray.put(
                        mention.text?.replace(
                            "@", ""
                        )
                    )
                }
            }
            msg.put("mentions", mentionsArray)
        }

        Log.d(TAG, "sendMessage: $msg")
        emit(SocketEvent.SEND_MESSAGE, msg)
    }

    /**
     * Subclassing TypeToken keeps the generic element type at runtime, which a plain class literal
     * for ArrayList would lose.
     */
    private class LinkListTypeToken : TypeToken<ArrayList<LinkPreview>?>()

    /**
     * Sends a reaction for one message. For example, rawUnicode "&#x1F44D;" becomes "1F44D". A
     * null rawUnicode leaves unicode null, so the "unicode" key is omitted.
     */
    fun sendReaction(
        emojiName: String?,
        channelUuid: String?,
        messageUuid: String?,
        rawUnicode: String?,
    ) {
        var unicode: String? = null
        if (rawUnicode != null) {
            // Strip the HTML hex entity wrapper (&#x...;) from the code point
            unicode = rawUnicode.replace("&#x", "").replace(";", "")
        }

        val fields = JSONObject()
        fields.put("emojiName", emojiName)
        fields.put("channelUuid", channelUuid)
        fields.put("messageUuid", messageUuid)
        fields.put("unicode", unicode)
        Log.d(TAG, "sendReaction: $fields")
        emit(SocketEvent.SEND_REACTION, fields)
    }

    /**
     * Sends only the reaction and channel identifiers; the server reply arrives through
     * onReactionDeleted.
     */
    fun deleteReaction(reactionUuid: String?, channelUuid: String?) {
        val fields = JSONObject()
        fields.put("reactionUuid", reactionUuid)
        fields.put("channelUuid", channelUuid)
        Log.d(TAG, "deleteReaction: $fields")
        emit(SocketEvent.DELETE_REACTION, fields)
    }
    /**
     * Clearing the reference is what makes the next connect create a fresh client and register
     * handlers again; without it, connect would only reconnect the old client.
     */
    fun disconnect() {

        socket?.disconnect()
        socket=null

    }
    /**
     * Reads the server URI from the system property community.chat.url, with a built-in default.
     * It passes the access token as a Bearer query parameter and limits transport to websocket.
     * The options are built on every call but are used only when a new client is created, so a
     * reused client keeps the token it was created with.
     */
    fun connect() {
        val uri = URI.create(System.getProperty("community.chat.url", "wss://community-backend.example"))
        val options = SocketIoFactory.SocketOptionsBuilder.builder()
            .query(mapOf("token" to "Bearer ${AuthSession.accessToken()}"))
            .transports(arrayOf("websocket"))

            .build()
        if (socket == null) {
            socket = SocketIoFactory.create(uri, options)
        } else {
            // A kept client already has its handlers below; it is only connected again.
            socket?.connect()
            return
        }
        // Every inbound name is registered with listen before connect, and the matching on
        // handlers are attached after connect.
        socket?.listen("connect")
        socket?.listen("disconnect")
        socket?.listen("connect_error")
        socket?.listen(SocketEvent.MESSAGE_SENT.value)
        socket?.listen(SocketEvent.CHANNEL_JOINED.value)
        socket?.listen(SocketEvent.REACTION_SENT.value)
        socket?.listen(SocketEvent.REACTION_DELETED.value)
        socket?.listen(SocketEvent.EVENT_STATUS.value)
        socket?.listen(SocketEvent.LINKS_PREVIEW_UPDATED.value)
        socket?.listen(SocketEvent.AUDIO_ROOM_ENDED.value)
        socket?.listen(SocketEvent.ENTITY_ACTIVITIES_STATUS.value)
        socket?.listen(SocketEvent.CHANNEL_CREATED.value)
        socket?.listen(SocketEvent.CHANNEL_DELETED.value)
        socket?.listen(SocketEvent.CHANNEL_UPDATED.value)
        socket?.listen(SocketEvent.ENTITY_UPDATED.value)
        socket?.listen(SocketEvent.REPLIES_TOGGLED.value)

        socket?.connect()
        socket!!.on("connect") { onConnect(it) }
        socket?.on(SocketEvent.EVENT_STATUS.value) { onEventStatus(it) }
        socket!!.on("connect_error") { onConnectError(it) }
        socket?.on(SocketEvent.MESSAGE_SENT.value) { onMessageSent(it) }
        socket?.on(SocketEvent.REPLIES_TOGGLED.value) { event -> onRepliesToggled(event) }
        socket?.on(SocketEvent.REACTION_SENT.value) { event -> onReactionSent(event) }
        socket?.on(SocketEvent.REACTION_DELETED.value) { event -> onReactionDeleted(event) }
        socket?.on(SocketEvent.LINKS_PREVIEW_UPDATED.value) { event -> onLinksPreviewUpdated(event) }
        socket?.on(SocketEvent.AUDIO_ROOM_ENDED.value) { event -> onAudioRoomEnded(event) }
        socket?.on(SocketEvent.ENTITY_ACTIVITIES_STATUS.value) { event -> onEntityActivitiesStatus(event) }
        socket?.on(SocketEvent.CHANNEL_CREATED.value) { event -> onChannelCreated(event) }
        socket?.on(SocketEvent.CHANNEL_DELETED.value) { event -> onChannelDeleted(event) }
        socket?.on(SocketEvent.CHANNEL_UPDATED.value) { event -> onChannelUpdated(event) }
        socket?.on(SocketEvent.ENTITY_UPDATED.value) { event -> onEntityUpdated(event) }

    }

    /**
     * Follows the same pattern as the other payload handlers. An event with fewer than three
     * arguments is ignored. Otherwise the third argument is turned into a string and parsed, and a
     * parse failure is printed while nothing is posted.
     */
    private fun onRepliesToggled(event: Array<Any?>) {
        if (event.size >= 3) {
            Log.d(TAG, "REPLIES_TOGGLED: ${event.contentToString()}")
            try {
                val data = Gson().fromJson(
                    event[2].toString(),
                    RepliesToggledPayload::class.java,
                )
                EventBus.getDefault().post(data)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun onReactionSent(event: Array<Any?>) {
        if (event.size >= 3) {
            Log.d(TAG, "REACTION_SENT: ${event.contentToString()}")
            try {
                val data = Gson().fromJson(event[2].toString(), ReactionPayload::class.java)
                // Addition and removal post the same ReactionPayload type, so this flag, set to
                // false in onReactionDeleted, is how subscribers tell them apart.
                data.setAdded(true)
                EventBus.getDefault().post(data)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun onReactionDeleted(event: Array<Any?>) {
        if (event.size >= 3) {
            Log.d(TAG, "REACTION_DELETED: ${event.contentToString()}")
            try {
                val data = Gson().fromJson(event[2].toString(), ReactionPayload::class.java)
                // Parses the raw JSON a second time and sets reactionUuid through the setter after
                // Gson's mapping, so the value in the message overrides whatever Gson filled in.
                val jsonObject = JSONObject(event[2].toString())
                if (jsonObject.has("reactionUuid")) {
                    data.setReactionUuid(jsonObject.getString("reactionUuid"))
                }
                data.setAdded(false)
                EventBus.getDefault().post(data)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun onLinksPreviewUpdated(event: Array<Any?>) {
        if (event.size >= 3) {
            try {
                Log.d(TAG, "LINKS_PREVIEW_UPDATED: ${event.contentToString()}")
                val data = Gson().fromJson(
                    event[2].toString(),
                    LinksPreviewPayload::class.java,
                )
                EventBus.getDefault().post(data)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun onAudioRoomEnded(event: Array<Any?>) {
        if (event.size >= 3) {
            try {
                Log.d(TAG, "AUDIO_ROOM_ENDED: ${event.contentToString()}")
                val data = Gson().fromJson(
                    event[2].toString(),
                    AudioRoomPayload::class.java,
                )
                // Marks the payload as ended before posting, since AUDIO_ROOM_ENDED is the only
                // path shown that produces an AudioRoomPayload.
                data.setEnded(true)
                EventBus.getDefault().post(data)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun onEntityActivitiesStatus(event: Array<Any?>) {
        if (event.size >= 3) {
            try {
                Log.d(TAG, "ENTITY_ACTIVITIES_STATUS: ${event.contentToString()}")
                val data = Gson().fromJson(
                    event[2].toString(),
                    EntityActivitiesPayload::class.java,
                )
                // As in onReactionDeleted, entityUuid is copied from the raw JSON after Gson's
                // mapping, and it wins when present.
                val jsonObject = JSONObject(event[2].toString())
                if (jsonObject.has("entityUuid")) {
                    data.setEntityUuid(jsonObject.getString("entityUuid"))
                }
                EventBus.getDefault().post(data)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Sends JOIN_CHANNEL with an empty object. It is called from onConnect, so the join is sent
     * again each time the connect event fires, including after a kept client reconnects.
     */
    private fun joinChannel() {
        val fields = JSONObject()
        Log.d(TAG, "joinChannel: $fields")
        emit(SocketEvent.JOIN_CHANNEL, fields)
    }

    /**
     * Sends the event's string value, the namespace from SocketEnvelope and the fields. It does
     * nothing while socket is null, so calls made before connect or after disconnect send nothing.
     */
    private fun emit(event:SocketEvent, fields: JSONObject) {
        socket?.emit(event.value,SocketEnvelope.namespace(), fields)
    }

    /**
     * Posts CONNECTED before sending the join, so subscribers hear about the connection before any
     * join status comes back; the event arguments are not read.
     */
    private fun onConnect(event: Array<Any?>) {
        EventBus.getDefault().post(SocketEvent.CONNECTED)
        Log.d(TAG, "initSocket: EVENT_CONNECT")
        joinChannel()
    }

    /**
     * Posts CHANNEL_JOINED only when the third argument is JSON with "joined" set to true. For
     * example, {"joined":false} or a missing key posts nothing.
     */
    private fun onEventStatus(event: Array<Any?>) {
        Log.d(TAG, "EVENT_STATUS: ${event.contentToString()}")
        if (event.size >= 3) {
            val jsonObject = JSONObject(event[2].toString())
            if (jsonObject.has("joined") && jsonObject.getBoolean("joined")) {
                Log.d(TAG, "CHANNEL_JOINED: " + event[0])
                EventBus.getDefault().post(SocketEvent.CHANNEL_JOINED)
            }
        }
    }

    private fun onChannelCreated(event: Array<Any?>) {
        if (event.size >= 3) {
            try {
                Log.d(TAG, "CHANNEL_CREATED: ${event.contentToString()}")
                val data = Gson().fromJson(
                    event[2].toString(),
                    ChannelPayload::class.java
                )
                // The channel and entity events all map to ChannelPayload, so the event stored
                // here is what lets a single subscriber tell created, deleted, updated and entity
                // updates apart.
                data.setEvent(SocketEvent.CHANNEL_CREATED)
                EventBus.getDefault().post(data)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun onChannelDeleted(event: Array<Any?>) {
        if (event.size >= 3) {
            try {
                Log.d(TAG, "CHANNEL_DELETED: ${event.contentToString()}")
                val data = Gson().fromJson(
                    event[2].toString(),
                    ChannelPayload::class.java
                )
                data.setEvent(SocketEvent.CHANNEL_DELETED)
                EventBus.getDefault().post(data)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun onChannelUpdated(event: Array<Any?>) {
        if (event.size >= 3) {
            try {
                Log.d(TAG, "CHANNEL_UPDATED: ${event.contentToString()}")
                val data = Gson().fromJson(
                    event[2].toString(),
                    ChannelPayload::class.java
                )
                data.setEvent(SocketEvent.CHANNEL_UPDATED)
                EventBus.getDefault().post(data)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Uses ChannelPayload as well, tagged ENTITY_UPDATED.
     */
    private fun onEntityUpdated(event: Array<Any?>) {
        if (event.size >= 3) {
            try {
                Log.d(TAG, "ENTITY_UPDATED: ${event.contentToString()}")
                val data = Gson().fromJson(
                    event[2].toString(),
                    ChannelPayload::class.java
                )
                data.setEvent(SocketEvent.ENTITY_UPDATED)
                EventBus.getDefault().post(data)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Posts DISCONNECTED but keeps the client, so a later connect call only reconnects it and does
     * not register handlers again.
     */
    private fun onConnectError(event: Array<Any?>) {
        Log.d(TAG, "initSocket: EVENT_CONNECT_ERROR")
        EventBus.getDefault().post(SocketEvent.DISCONNECTED)
    }

    /**
     * Logs any event that has arguments, but posts a MessagePayload only when a third argument is
     * present.
     */
    private fun onMessageSent(event: Array<Any?>) {
        if (event.isNotEmpty()) {
            Log.d(TAG, "MESSAGE_SENT: ${event.contentToString()}")
            if (event.size >= 3) {
                try {
                    val data = Gson().fromJson(
                        event[2].toString(),
                        MessagePayload::class.java
                    )
                    EventBus.getDefault().post(data)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

}
