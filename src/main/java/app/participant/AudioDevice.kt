package app.participant

/** An audio output or input the device offers, by its id and name. */
data class AudioDevice(val deviceInfo: DeviceInfo) {
    data class DeviceInfo(val id: String, val name: String)
}
