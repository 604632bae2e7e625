package listeners

import app.hive2.RoomJoinState

/** Hears each change of the meeting's join state. */
fun interface StateListener {
    fun onStateUpdated(state: RoomJoinState)
}
