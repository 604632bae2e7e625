// Part of the stand-in meeting server (MeetingServer.kt): the room node's requests of the meeting's
// features (polls, plugins, the webinar stage and host controls). Their state is kept per room,
// here, and every change is sent to the room as the room node's server messages. Stage events name
// peers by user id. Registered in Handlers.kt.
package standin

import meeting.signaling.RoomMethod
import org.json.JSONArray
import org.json.JSONObject
import standin.MeetingServer.Companion.roomMessage
import standin.MeetingServer.Reply
import java.util.Collections
import java.util.WeakHashMap

/** A room's room-node state: polls by id, enabled plugins (id to the user who enabled them), stage status by peer. */
class RoomNodeFeatures {
    val polls = LinkedHashMap<String, JSONObject>()
    val plugins = LinkedHashMap<String, String>()
    val stage = HashMap<String, String>()
}

private val roomNodeFeatures = Collections.synchronizedMap(WeakHashMap<MeetingServer.Room, RoomNodeFeatures>())

val MeetingServer.Room.roomNode: RoomNodeFeatures get() = roomNodeFeatures.getOrPut(this) { RoomNodeFeatures() }

private fun MeetingServer.Room.joined() = peers.values.filter { it.joined }

private fun MeetingServer.Peer.isHost() = joined && id in room.features.hosts

private fun MeetingServer.Room.tell(path: String, payload: Any?, to: (MeetingServer.Peer) -> Boolean = { true }) =
    joined().filter(to).forEach { it.sendRoomNode(roomMessage(path, payload)) }

private val done get() = Reply.Answer(JSONObject().put("success", true))

/** A peer's webinar stage status, as the room node's join reply lists it. */
internal fun MeetingServer.Peer.roomNodeStageStatus(): String = synchronized(room.roomNode) { room.roomNode.stage[id] ?: OFF }

internal fun MeetingServer.registerRoomNodeFeatures() {
    registerRoomNodePolls()
    registerRoomNodePlugins()
    registerRoomNodeStage()
    registerRoomNodeHostControls()
}

/** Polls: created and voted by any joined peer; each change goes to the whole room as websocket/update-poll. */
private fun MeetingServer.registerRoomNodePolls() {
    onRoomRequest(RoomMethod.NEW_POLL) { peer, payload ->
        val request = payload as? JSONObject ?: return@onRoomRequest Reply.Rejected("no poll")
        if (!peer.joined) return@onRoomRequest Reply.Rejected("not joined")
        val poll = synchronized(peer.room.roomNode) {
            val polls = peer.room.roomNode.polls
            val options = request.getJSONArray("options").let { texts ->
                JSONArray((0 until texts.length()).map { JSONObject().put("text", texts.getString(it)).put("votes", JSONArray()).put("count", 0) })
            }
            JSONObject().put("id", "poll-${polls.size + 1}").put("question", request.getString("question"))
                .put("anonymous", request.optBoolean("anonymous")).put("hideVotes", request.optBoolean("hideVotes"))
                .put("createdBy", peer.id).put("options", options).also { polls[it.getString("id")] = it }
        }
        peer.room.tell("websocket/update-poll", JSONObject().put("poll", poll))
        Reply.Answer(roomMessage("websocket/update-poll", JSONObject().put("poll", poll)))
    }
    onRoomRequest(RoomMethod.VOTE_POLL) { peer, payload ->
        val request = payload as? JSONObject ?: return@onRoomRequest Reply.Rejected("no vote")
        if (!peer.joined) return@onRoomRequest Reply.Rejected("not joined")
        val poll = synchronized(peer.room.roomNode) {
            val poll = peer.room.roomNode.polls[request.optString("pollId")] ?: return@onRoomRequest Reply.Rejected("unknown poll")
            val options = poll.getJSONArray("options")
            val chosen = options.optJSONObject(request.optInt("index", -1)) ?: return@onRoomRequest Reply.Rejected("unknown option")
            val voted = (0 until options.length()).any { i ->
                options.getJSONObject(i).getJSONArray("votes").let { votes -> (0 until votes.length()).any { votes.getJSONObject(it).getString("id") == peer.id } }
            }
            if (voted) return@onRoomRequest Reply.Rejected("already voted")
            chosen.getJSONArray("votes").put(JSONObject().put("id", peer.id).put("name", peer.id))
            chosen.put("count", chosen.getInt("count") + 1)
            JSONObject(poll.toString())
        }
        peer.room.tell("websocket/update-poll", JSONObject().put("poll", poll))
        Reply.Answer(roomMessage("websocket/update-poll", JSONObject().put("poll", poll)))
    }
    onRoomRequest(RoomMethod.GET_POLLS) { peer, _ ->
        val polls = synchronized(peer.room.roomNode) { JSONObject(peer.room.roomNode.polls.mapValues { JSONObject(it.value.toString()) }) }
        Reply.Answer(roomMessage("websocket/get-polls", JSONObject().put("polls", polls)))
    }
}

/**
 * Plugins: any joined peer adds or removes a room plugin; the room hears websocket/enable-plugin or
 * websocket/disable-plugin. getRoomState lists the room's peers and its enabled plugins.
 */
private fun MeetingServer.registerRoomNodePlugins() {
    onRoomRequest(RoomMethod.ADD_ROOM_PLUGIN) { peer, payload ->
        val id = (payload as? JSONObject)?.optString("id").orEmpty()
        if (!peer.joined || id.isEmpty()) return@onRoomRequest Reply.Answer(JSONObject().put("success", false))
        synchronized(peer.room.roomNode) { peer.room.roomNode.plugins[id] = peer.userId }
        peer.room.tell("websocket/enable-plugin", JSONObject().put("id", id).put("userId", peer.userId))
        done
    }
    onRoomRequest(RoomMethod.REMOVE_ROOM_PLUGIN) { peer, payload ->
        val id = (payload as? JSONObject)?.optString("id").orEmpty()
        val removed = peer.joined && synchronized(peer.room.roomNode) { peer.room.roomNode.plugins.remove(id) } != null
        if (!removed) return@onRoomRequest Reply.Answer(JSONObject().put("success", false))
        peer.room.tell("websocket/disable-plugin", JSONObject().put("id", id))
        done
    }
    onRoomRequest(RoomMethod.GET_ROOM_STATE) { peer, _ ->
        if (!peer.joined) return@onRoomRequest Reply.Rejected("not joined")
        val room = peer.room
        val plugins = synchronized(room.roomNode) { room.roomNode.plugins.map { (id, user) -> JSONObject().put("peerId", id).put("userId", user) } }
        val peers = room.joined().map { JSONObject().put("peerId", it.id).put("userId", it.userId).put("name", it.userId) }
        val state = JSONObject().put("roomName", room.id).put("displayTitle", room.id).put("roomUuid", room.id)
            .put("peers", JSONArray(peers)).put("participants", JSONArray(plugins))
        Reply.Answer(roomMessage("websocket/room-state", JSONObject().put("roomState", state)))
    }
}

/**
 * The webinar stage: a peer requests it or withdraws; a host accepts or rejects requests and
 * removes peers; an accepted peer starts presenting and stops. The peer hears about itself, the
 * others hear the peer-named event; the hosts hear new and withdrawn requests.
 */
private fun MeetingServer.registerRoomNodeStage() {
    fun status(peer: MeetingServer.Peer) = synchronized(peer.room.roomNode) { peer.room.roomNode.stage[peer.id] ?: OFF }

    fun move(peer: MeetingServer.Peer, to: String, self: String?, others: String?, toHosts: Boolean = false) {
        synchronized(peer.room.roomNode) { peer.room.roomNode.stage[peer.id] = to }
        self?.let { peer.sendRoomNode(roomMessage(it, JSONObject().put("peerId", peer.userId))) }
        others?.let { path -> peer.room.tell(path, JSONObject().put("peerId", peer.userId)) { it !== peer && (!toHosts || it.isHost()) } }
    }

    fun named(peer: MeetingServer.Peer, payload: Any?): List<MeetingServer.Peer> {
        val ids = when (payload) {
            is JSONArray -> (0 until payload.length()).map { payload.getJSONObject(it).optString("id") }
            is JSONObject -> listOf(payload.optString("id"))
            else -> emptyList()
        }
        return peer.room.joined().filter { it.id in ids || it.userId in ids }
    }

    onRoomRequest(RoomMethod.REQUEST_TO_JOIN_STAGE) { peer, _ ->
        if (!peer.joined || status(peer) != OFF) return@onRoomRequest Reply.Rejected("cannot request the stage")
        move(peer, REQUESTED, null, "websocket/request-to-join-stage-peer-added", toHosts = true)
        done
    }
    onRoomRequest(RoomMethod.WITHDRAW_REQUEST_TO_JOIN_STAGE) { peer, _ ->
        if (status(peer) != REQUESTED) return@onRoomRequest Reply.Rejected("no request")
        move(peer, OFF, null, "websocket/request-to-join-stage-peer-withdrawn", toHosts = true)
        done
    }
    onRoomRequest(RoomMethod.ACCEPT_PRESENTING_REQUEST) { peer, payload ->
        if (!peer.isHost()) return@onRoomRequest Reply.Rejected("not a host")
        named(peer, payload).filter { status(it) == REQUESTED }
            .forEach { move(it, ACCEPTED, "websocket/request-to-join-stage-accepted", "websocket/peer-added-to-stage") }
        done
    }
    onRoomRequest(RoomMethod.REJECT_PRESENTING_REQUEST) { peer, payload ->
        if (!peer.isHost()) return@onRoomRequest Reply.Rejected("not a host")
        named(peer, payload).filter { status(it) == REQUESTED }
            .forEach { move(it, OFF, "websocket/request-to-join-stage-rejected", "websocket/peer-rejected-to-join-stage") }
        done
    }
    onRoomRequest(RoomMethod.START_PRESENTING) { peer, _ ->
        if (status(peer) != ACCEPTED && !peer.isHost()) return@onRoomRequest Reply.Rejected("not accepted")
        move(peer, ON, "websocket/started-presenting", "websocket/peer-started-presenting")
        done
    }
    onRoomRequest(RoomMethod.STOP_PRESENTING) { peer, _ ->
        if (status(peer) == OFF) return@onRoomRequest Reply.Rejected("not on the stage")
        move(peer, OFF, "websocket/stopped-presenting", "websocket/peer-stopped-presenting")
        done
    }
    onRoomRequest(RoomMethod.REMOVE_PEER_FROM_STAGE) { peer, payload ->
        if (!peer.isHost()) return@onRoomRequest Reply.Rejected("not a host")
        named(peer, payload).filter { status(it) == ON || status(it) == ACCEPTED }
            .forEach { move(it, OFF, "websocket/removed-from-stage", "websocket/peer-removed-from-stage") }
        done
    }
}

/** Host controls over the room node: only a host may use them; the peers they name hear them. */
private fun MeetingServer.registerRoomNodeHostControls() {
    fun target(peer: MeetingServer.Peer, payload: Any?) =
        peer.room.joined().firstOrNull { it !== peer && it.id == (payload as? JSONObject)?.optString("id") }

    for ((method, path) in listOf(RoomMethod.MUTE_ALL_AUDIO to "websocket/mute-all", RoomMethod.MUTE_ALL_VIDEO to "websocket/mute-all-video")) {
        onRoomRequest(method) { peer, payload ->
            if (!peer.isHost()) return@onRoomRequest Reply.Rejected("not a host")
            peer.room.tell(path, payload) { it !== peer }
            done
        }
    }
    for ((method, path) in listOf(RoomMethod.MUTE_PEER_AUDIO to "websocket/disable-audio", RoomMethod.MUTE_PEER_VIDEO to "websocket/disable-video")) {
        onRoomRequest(method) { peer, payload ->
            val target = target(peer, payload)
            if (!peer.isHost() || target == null) return@onRoomRequest Reply.Rejected("not a host or no such peer")
            target.sendRoomNode(roomMessage(path, JSONObject().put("peerId", target.id)))
            done
        }
    }
    // A kicked peer is refused when it joins again, and both its connections are closed.
    fun kick(targets: List<MeetingServer.Peer>) = targets.forEach {
        it.recordKick()
        it.sendRoomNode(roomMessage("websocket/kicked", JSONObject().put("peerId", it.id)))
        it.socket?.close()
        it.roomNode?.disconnect(true)
    }
    onRoomRequest(RoomMethod.KICK_PEER) { peer, payload ->
        val target = target(peer, payload)
        if (!peer.isHost() || target == null) return@onRoomRequest Reply.Rejected("not a host or no such peer")
        kick(listOf(target))
        done
    }
    onRoomRequest(RoomMethod.KICK_ALL) { peer, _ ->
        if (!peer.isHost()) return@onRoomRequest Reply.Rejected("not a host")
        kick(peer.room.joined().filter { it !== peer })
        done
    }
}

private const val OFF = "offStage"
private const val REQUESTED = "requestedToJoinStage"
private const val ACCEPTED = "acceptedToJoinStage"
private const val ON = "onStage"
