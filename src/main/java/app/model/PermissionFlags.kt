package app.model

/** A participant's media and stage flags as the room reports them. */
class PermissionFlags(private val videoOn: Boolean, private val audioOn: Boolean, private val onStage: Boolean) {
    fun isVideoOn(): Boolean = videoOn

    fun isAudioOn(): Boolean = audioOn

    fun isOnStage(): Boolean = onStage
}
