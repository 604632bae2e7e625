package participant

import app.hive2.ParticipantController
import app.room.host.HostController
import app.waitlist.WaitlistController

/** The controllers a participant listener reads the current lists from. */
class JoinedParticipantsEvent(
    val participantController: ParticipantController,
    val hostController: HostController,
    val waitlistController: WaitlistController,
)
