package app.participant

import android.hardware.camera2.CameraCharacteristics

/** The kind of a video device, as its label names it in logs. */
enum class DeviceKind(val label: String) {
    UNKNOWN("unknown"),
    FRONT("front"),
    REAR("rear");

    companion object {
        /** The kind of a camera from its lens facing (CameraCharacteristics.LENS_FACING). */
        fun of(facing: Int?): DeviceKind = when (facing) {
            CameraCharacteristics.LENS_FACING_FRONT -> FRONT
            CameraCharacteristics.LENS_FACING_BACK -> REAR
            else -> UNKNOWN
        }
    }
}
