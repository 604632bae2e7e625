package dyte.io.uikit.view.headers

import app.participant.SelfParticipant
import core.Meeting
import stage.StageListener

/** Self can switch camera when its cameras face more than one way. */
internal val SelfParticipant.canSwitchCamera: Boolean
    get() = videoDevices.map { it.type }.distinct().size > 1

/** Hears the meeting's stage. */
internal fun Meeting.addStageListener(listener: StageListener) = stage.addListener(listener)

internal fun Meeting.removeStageListener(listener: StageListener) = stage.removeListener(listener)
