package app.hive2

interface MeetingMediaController {
    fun hasPermission(type: PermissionType): Boolean

    /**
     * Reports its result through onSuccess or onFailure, besides returning.
     */
    suspend fun initMedia(forceAudioOnly: Boolean, isAudioOnly: Boolean, onSuccess: () -> Unit, onFailure: () -> Unit)
}
