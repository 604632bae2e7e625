package waitingroom.hive

import kotlinx.serialization.Serializable

/** A change of the host's waiting list: the whole list as it now stands, or one peer that left it. */
sealed class WaitlistEvent {
    data class Update(val items: List<WaitlistEntry>) : WaitlistEvent()

    data class Removed(val id: String) : WaitlistEvent()
}

/** A waitlisted peer as the socket service lists it. */
@Serializable
data class WaitlistEntry(val id: String, val name: String? = null, val imageUrl: String? = null)
