/*
 * Models the self participant, handing its identity, flags and settings to Participant and adding
 * device, media and permission handling on top. Audio, video, screen and camera-switch actions
 * forward to the SelfController, either launched on the participant's scope without waiting or run
 * under runBlocking, which stalls the caller. The setup-screen, host-control and meeting-type
 * checks read the ParticipantSettings taken from the ParticipantInfo at construction. A local
 * MeetingEvent state, set from outside, lets isOnStage answer before the controller reports the
 * stage status.
 */
package app.participant

import app.model.PermissionFlags
import app.hive2.MeetingParams
import app.hive2.ParticipantController
import app.hive2.PermissionManager
import app.hive2.PermissionType
import app.hive2.SelfController
import app.hive2.StageStatus
import app.room.host.HostController
import settings.MeetingType
import app.settings.ParticipantInfo
import app.settings.ParticipantSettings
import app.settings.ParticipantStatsFlow
import io.dyte.core.VideoView
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class SelfParticipant : Participant {
    /**
     * Kept here as well as passed to the base class; getImageUrl returns this copy.
     */
    private val imageUrl: String?
    private val metadata: String?
    private val selfController: SelfController
    private val participantInfo: ParticipantInfo
    private val metaController: MeetingParams
    private val permissionController: PermissionManager
    /**
     * Starts as NONE and changes only through setState; isOnStage counts ACCEPTED as being on
     * stage.
     */
    private var state: MeetingEvent = MeetingEvent.NONE
    /**
     * Filled from participantInfo.data().settings() by a second call after the base constructor
     * made its own; the setup, host-control and meeting-type checks read it.
     */
    private val participantStats: ParticipantSettings
    private val participantStatsFlow: ParticipantStatsFlow


    constructor(
        id: String,
        userId: String,
        name: String,
        imageUrl: String?,
        isHost: Boolean,
        metadata: String?,
        flags: PermissionFlags,
        presetName: String,
        selfController: SelfController,
        participantInfo: ParticipantInfo,
        participantController: ParticipantController,
        metaController: MeetingParams,
        hostController: HostController,
        permissionController: PermissionManager) : super(
        id,
        userId,
        name,
        metadata,
        isHost,
        imageUrl,
        flags,
        presetName,
        participantController,
        hostController,
        participantInfo.data().settings()
    ) {
        this.imageUrl = imageUrl
        this.metadata = metadata
        this.selfController = selfController
        this.participantInfo = participantInfo
        this.metaController = metaController
        this.permissionController = permissionController

        participantStats = participantInfo.data().settings()
        participantStatsFlow = participantInfo.data().statsFlow()
    }

    /**
     * Returns the user name from the meeting parameters, not the metadata field that getMetadata
     * returns.
     */
    fun getMetaData(): String {
        return metaController.getUserName()
    }

    fun isOnStage(): Boolean {
        // True once the local state is ACCEPTED, even before the controller reports ON_STAGE, or
        // whenever the controller already reports ON_STAGE.
        return state == MeetingEvent.ACCEPTED || selfController.getSelfParticipant()
            .stageStatus == StageStatus.ON_STAGE
    }
    val audioDevices: List<AudioDevice>
        get() = runBlocking { selfController.getAudioDevices() }
    val selectedAudioDevice: AudioDevice?
        get() = selfController.getSelectedAudioDevice()

    fun setAudioDevice(audioDevice: AudioDevice) {
        selfController.setAudioDevice(audioDevice)
    }

    override fun disableAudio() {
        // Launched on the participant's scope, so the call returns before audio is off, and any
        // failure goes to that scope rather than to the caller.
        getScope().launch { selfController.disableAudio() }
    }

    fun enableAudio() {
        getScope().launch { selfController.enableAudio() }
    }

    override fun disableVideo() {
        getScope().launch { selfController.disableVideo() }
    }

    fun enableVideo() {
        getScope().launch { selfController.enableVideo() }
    }

    /** Shares the screen; like enableVideo, this returns before the controller has finished. */
    fun enableScreenShare() {
        getScope().launch { selfController.enableScreenShare() }
    }

    val selectedVideoDevice: VideoDevice?
        get() = selfController.getSelectedVideoDevice()
    val videoDevices: List<VideoDevice>
        get() = runBlocking { selfController.getVideoDevices() }
    /** Self can switch between cameras that face different ways. */
    val canSwitchCamera: Boolean
        get() = videoDevices.map { it.type }.distinct().size > 1
    val videoView: VideoView?
        get() = selfController.getSelfPreview()

    fun setVideoDevice(videoDevice: VideoDevice) {
        // Unlike setAudioDevice, which calls the controller directly, this is launched and returns
        // before the controller has switched.
        getScope().launch { selfController.setVideoDevice(videoDevice) }
    }

    // Blocks until the settings are read on the participant's scope; true if audio or video is allowed.
    fun shouldShowSetupScreen(): Boolean {
        return runBlocking {
            withContext(
                getScope().coroutineContext
            ) {
                (participantStats.getPermissions().getAudio() === AccessState.ALLOWED
                        || participantStats.getPermissions().getVideo()
                    .getAccess() === AccessState.ALLOWED)
            }
        }
    }

    // Blocks until the settings are read on the participant's scope.
    fun canDoHostControls(): Boolean {
        return runBlocking {
            withContext(
                getScope().coroutineContext
            ) { participantStats.getHostControlsAllowed() }
        }
    }

    fun getMeetingType(): MeetingType? {
        // Read directly on the caller's thread, without the runBlocking and scope switch used by
        // the two checks above.
        return participantStats.getMeetingType()
    }

    fun hasMicrophonePermission(): Boolean {
        // Asks the permission manager about the device permission, which is separate from the
        // meeting settings checked by shouldShowSetupScreen.
        return permissionController.hasPermission(PermissionType.MICROPHONE)
    }

    fun hasCameraPermission(): Boolean {
        return permissionController.hasPermission(PermissionType.CAMERA)
    }

    val isAudioOn: Boolean
        get() = isAudioEnabled()

    fun getState(): MeetingEvent {
        return state
    }

    fun setState(state: MeetingEvent) {
        this.state = state
    }

    fun getParticipantStats(): ParticipantSettings {
        return participantStats
    }

    fun getImageUrl(): String? {
        return imageUrl
    }

    fun getMetadata(): String? {
        return metadata
    }

    fun getSelfController(): SelfController {
        return selfController
    }

    /** Self's place in the waiting room, as the room answered the join. */
    var waitListStatus: WaitListStatus? = null
        private set

    /**
     * Public way in, because the property's own setter is private; it takes only non-null values,
     * so callers cannot reset the status to null.
     */
    fun setWaitListStatus(status: WaitListStatus) {
        waitListStatus = status
    }

}
