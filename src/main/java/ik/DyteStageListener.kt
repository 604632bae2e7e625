package ik

import app.hive2.StageStatus

/** Hears self's stage status change, as the meeting header follows it. */
interface DyteStageListener {
    fun onStageStatusChanged(stageStatus: StageStatus) {}
}
