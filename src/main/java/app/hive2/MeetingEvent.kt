/*
 * A closed set of meeting events. Lifecycle states are singleton objects, and the other events
 * carry data such as an exception, a participant, a tab, plugins, screen shares or a count.
 * Because the class is sealed, a when over it can be exhaustive.
 */
package app.hive2

import app.participant.Participant
import app.participant.TabType
import app.plugin.Plugin

sealed class MeetingEvent {
    object Idle : MeetingEvent()
    object Connecting : MeetingEvent()
    object Connected : MeetingEvent()
    object Reconnecting : MeetingEvent()
    object Disconnected : MeetingEvent()
    object Joining : MeetingEvent()
    object Joined : MeetingEvent()
    class ErrorOccurred(val exception: Exception) : MeetingEvent()
    object Left : MeetingEvent()
    class Failure(val exception: Exception) : MeetingEvent()
    object Ended : MeetingEvent()
    class ParticipantJoined(private val participant: Participant) : MeetingEvent()
    object Muted : MeetingEvent()
    object Unmuted : MeetingEvent()
    /**
     * Only state is readable from outside; enabled defaults to false and is private.
     */
    class StateChanged(val state: String, private val enabled: Boolean = false) : MeetingEvent()
    object Closed : MeetingEvent()
    class TabSelected(val id: String, val tabType: TabType) : MeetingEvent()
    /**
     * The constructor is protected and the setter private, so participant keeps its initial null
     * unless code inside this class changes it.
     */
    class ActiveSpeaker protected constructor() : MeetingEvent() {
        var participant: Participant? = null
            private set
    }
    class PluginsLoaded(val activePlugins: List<Plugin>) : MeetingEvent()
    class ScreenSharesUpdated(val screenShares: List<Participant>) : MeetingEvent()
    class ParticipantCount(val count: Int) : MeetingEvent()
}
