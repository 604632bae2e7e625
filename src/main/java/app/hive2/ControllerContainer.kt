package app.hive2

import app.call.HivePeerManager
import app.call.ProducerManager
import app.plugins.PluginsController
import app.plugins.RoomJoinListener

/**
 * The hive controller's name for the meeting's container. Its callers name the container's parts
 * by what they are; these read them from the getters that hold them.
 */
typealias ControllerContainer = MeetingComponents

val MeetingComponents.metaController: MeetingParams get() = meetingSession

val MeetingComponents.session: MeetingParams get() = meetingSession

/** The hive's media manager, the one this meeting creates. */
val MeetingComponents.mediaManager: HivePeerManager get() = peerManager as HivePeerManager

val MeetingComponents.mediaUtils: ProducerManager get() = peerManager

/** The plugins, told of the room join; a meeting without a plugin controller has none to tell. */
val MeetingComponents.featureController: RoomJoinListener get() = (plugins as PluginsController?) ?: NoPlugins

private object NoPlugins : RoomJoinListener {
    override fun onRoomJoined() {}
}

/** The live stream's state is fetched again (rejoinRoom asks the room for it). */
suspend fun SessionController.refreshState() = rejoinRoom()

/** A peer's place in the selection, as the room's selected-peers diff gives it. */
typealias SelectedPeerDiff = PeerWithPriority
