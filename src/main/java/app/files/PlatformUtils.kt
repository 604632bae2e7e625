package app.files

import android.net.Uri

/**
 * What the meeting core asks of the platform it runs on: device facts, ids, time, files and
 * battery.
 */
interface PlatformUtils {
    val context: Any
    val application: Any
    val coreName: String

    fun getPlatformName(): String

    fun runOnUiThread(runnable: () -> Unit)

    fun getDeviceType(): String

    fun getDeviceModel(): String

    fun getDeviceManufacturerModel(): String

    fun getSdkVersion(): String

    fun generateUuid(): String

    fun installCrashHandler()

    fun getUtcTimestamp(): String

    fun getMeetingId(authToken: String): String?

    fun encodeUrl(stringToEncode: String): String

    fun formatTime(timeInMilliseconds: Long): String

    fun getFile(uri: Uri): PlatformFile?

    fun getCurrentTime(): Long

    fun getBatteryLevel(): String
}
