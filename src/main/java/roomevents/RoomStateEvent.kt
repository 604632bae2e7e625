package roomevents

import payloads.PeerUserEvent

/**
 * The state of the room as the room node sends it: every peer in the room.
 */
data class RoomStateEvent(val state: State) {
    data class State(val peers: List<PeerUserEvent>)
}
