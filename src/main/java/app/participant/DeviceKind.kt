package app.participant

/** The kind of a video device, as its label names it in logs. */
enum class DeviceKind(val label: String) {
    UNKNOWN("unknown"),
}
