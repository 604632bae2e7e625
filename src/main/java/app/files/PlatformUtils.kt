package app.files

/** The platform services that the meeting core calls; [AndroidPlatform] is the Android one. */
interface PlatformUtils {
    /** The time of day of [timeInMilliseconds], as a message shows it. */
    fun formatTime(timeInMilliseconds: Long): String
}
