package app.hive2

import app.participant.SelfParticipant
import java.util.concurrent.CopyOnWriteArrayList
import listeners.StateListener

/** Where self's join of the media room stands. */
sealed class RoomJoinState {
    object Idle : RoomJoinState()

    object Joining : RoomJoinState()

    class Joined(val self: SelfParticipant) : RoomJoinState()

    class Failed(val error: Exception) : RoomJoinState()
}

/** Keeps the last join state and tells each listener every new one. */
class RoomStateNotifier {
    @Volatile
    private var state: RoomJoinState = RoomJoinState.Idle
    private val listeners = CopyOnWriteArrayList<StateListener>()

    fun currentState(): RoomJoinState = state

    fun addListener(listener: StateListener) {
        listeners.add(listener)
    }

    fun notify(newState: RoomJoinState) {
        state = newState
        listeners.forEach { it.onStateUpdated(newState) }
    }
}
