package dyte.io.uikit.view.headers

import app.hive2.StageStatus
import app.participant.SelfParticipant
import base.ControllerListener
import core.Meeting
import ik.DyteStageListener
import java.util.WeakHashMap

/** Self can switch camera when its cameras face more than one way. */
internal val SelfParticipant.canSwitchCamera: Boolean
    get() = videoDevices.map { it.type }.distinct().size > 1

private val stageBridges = WeakHashMap<DyteStageListener, ControllerListener>()

/** Tells [listener] of self's stage status as the meeting's internal events report self entering or leaving it. */
internal fun Meeting.addStageListener(listener: DyteStageListener) {
    val bridge = object : ControllerListener {
        override fun onStageEntered() = listener.onStageStatusChanged(StageStatus.ON_STAGE)

        override fun onStageExit() = listener.onStageStatusChanged(StageStatus.OFF_STAGE)
    }
    stageBridges[listener] = bridge
    getChatRepository().addListener(bridge)
}

internal fun Meeting.removeStageListener(listener: DyteStageListener) {
    stageBridges.remove(listener)?.let { getChatRepository().removeListener(it) }
}
