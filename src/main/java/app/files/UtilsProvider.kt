package app.files

import app.hive2.MeetingComponents

/**
 * The platform services handed to the meeting core: platform facts, runtime permissions and plugin
 * web views, and, once initialized with the meeting's container, its media and video views.
 */
interface UtilsProvider {
    fun getPlatformUtils(): PlatformUtils

    fun permissionUtils(): PermissionRequester

    fun createWebViewController(): WebViewController

    fun initialize(controllerContainer: MeetingComponents) {}

    fun getControllerContainer(): MeetingComponents = throw UnsupportedOperationException("no meeting container")

    fun getVideoUtils(): VideoUtils = throw UnsupportedOperationException("no video views")

    fun getMediaUtils(): MediaUtils = throw UnsupportedOperationException("no local media")

    /** Where the room node finds a meeting: its room URL is the meeting id. */
    val urlProvider: UrlProvider get() = UrlProvider { meetingId -> meetingId }
}

fun interface UrlProvider {
    fun roomUrlFor(meetingId: String): String
}
