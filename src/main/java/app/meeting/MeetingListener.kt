package app.meeting

import app.room.MeetingState

/** Hears the hive controller's meeting events and the meeting's state. */
interface MeetingListener {
    fun onEvent(name: String, payload: HashMap<String, Any>)

    fun setMeetingState(state: MeetingState)
}
