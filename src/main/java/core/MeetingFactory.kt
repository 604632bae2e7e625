package core

import android.app.Activity

/** Makes the meeting of an activity; Meeting.init then builds its parts for the meeting to join. */
object MeetingFactory {
    fun create(activity: Activity): Meeting = Meeting(activity)
}
