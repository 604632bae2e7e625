/*
 * Keeps the local participant's meeting state and turns app requests and room-socket events into
 * media calls, state changes and listener callbacks. The constructor builds one SelfParticipant
 * and registers room-node socket handlers, most of which feed into the same enable and disable
 * methods the app calls directly. Those methods check the stored meeting type, current state and
 * permissions. They then call the ProducerManager given through setMediaCallback and the
 * MediaUtils helper, update the participant, and notify listeners and the ParticipantController.
 * The externally set audioBlocked flag decides whether an audio change is applied locally or sent
 * to the server as a self mute or unmute request.
 */
package app.hive2

import app.call.ConnectionHandler
import app.call.MediaEngine
import app.call.PeerManager
import app.call.ProducerManager
import app.call.ScreenShareCollector
import app.call.ScreenShareStopListener
import app.files.MediaUtils
import app.files.VideoUtils
import app.participant.AudioDevice
import app.participant.DeviceKind
import app.participant.MeetingEvent
import app.participant.SelfParticipant
import app.participant.VideoDevice
import app.room.host.HostController
import base.BaseController
import base.ControllerListener
import helpers.JsonValueConverter
import helpers.MeetingTypeRules
import io.dyte.core.VideoView
import app.join.JoinRoomModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import listeners.DyteMeetingListener
import meeting.signaling.RoomMethod
import meeting.signaling.WebSocketEvent
import observability.Logger
import app.settings.ParticipantInfo
import app.settings.ParticipantSettings
import payloads.PeerMuteModel
import payloads.ProducerClosedModel
import payloads.RoomMessageModel
import app.model.PermissionFlags
import socket.RoomNodeSocketService
import socket.SocketEventHandler
import events.InboundEvent
import socketservice.SockratesSocketService
import webrtc.events.MediaKind
import webrtc.events.MediaTrack

class SelfController constructor(
    private val permissionController: PermissionManager,
    private val internalEventsEmitter: BaseController<ControllerListener>,
    meetingUserPeerId: String,
    private val remoteControlled: Boolean,
    private val roomState: RoomState?,
    private val roomNodeSocket: RoomNodeSocketService,
    private val mediaUtils:MediaUtils?,
    private val participantInfo: ParticipantInfo,
    private val participantController: ParticipantController,
    private val metaController: MeetingParams,
    hostController: HostController,
    private val sockratesSocketService: SockratesSocketService,
    private val scope: CoroutineScope,
    private val videoUtils: VideoUtils?
):BaseController<DyteMeetingListener>(),ControllerListener {
    /**
     * Null until setMediaCallback is called. Every use goes through a safe call, so before then
     * the media calls are skipped while the participant state and listeners are still updated.
     */
    private var mediaCallback: ProducerManager? = null

    /**
     * Chooses the branch in enableAudio and disableAudio. When false, the change is applied
     * locally. When true, the media call is still made, but the state change is left to the
     * server; it is only requested, and only when not remote controlled.
     */
    private var audioBlocked = false

    /**
     * Read once at construction. Every media and device method checks this stored value, so video
     * calls in a meeting type without video return early or throw.
     */
    private val meetingType = metaController.getMeetingType()

    /**
     * The one participant object handed out by all three getters. It starts with all three
     * PermissionFlags false and passes this controller in as its own controller.
     */
    private val selfParticipant = SelfParticipant(
        meetingUserPeerId,
        participantInfo.userId,
        participantInfo.name,
        participantInfo.pictureUrl,
        false,
        participantInfo.customParticipantId,
        PermissionFlags(false, false, false),
        participantInfo.config.presetName,
        this,
        participantInfo,
        participantController,
        metaController,
        hostController,
        permissionController
    ).apply {
        // Both audio and video must be allowed. With only one allowed, stageStatus keeps whatever
        // SelfParticipant set when it was built.
        if (participantInfo.config.settings.mediaPermissions.isAudioAllowed &&
            participantInfo.config.settings.mediaPermissions.isVideoAllowed) {
            stageStatus = StageStatus.ON_STAGE
        }
    }

    init {
        roomNodeSocket.addMessageListener(WebSocketEvent.WEB_SOCKET_PEER_MUTED, object : SocketEventHandler {
            override suspend fun handle(event: InboundEvent) {
                val payload = event.payload as PeerMuteModel
                // Mute events for other peers come through the same listener, so the state changes
                // only when the payload peer id is self's peer id.
                if (payload.peerId == selfParticipant.id) {
                    selfParticipant.setAudioEnabled(false)
                    // Because of the notifyListeners override, each listener receives
                    // setAudioEnabled and then onSelfParticipantUpdated, and only afterwards is
                    // the ParticipantController told.
                    notifyListeners { it.setAudioEnabled(false) }
                    participantController.notifyParticipantUpdated(selfParticipant)
                }
            }
        })
        roomNodeSocket.addMessageListener(WebSocketEvent.WEB_SOCKET_PEER_UNMUTED, object : SocketEventHandler {
            override suspend fun handle(event: InboundEvent) {
                val payload = event.payload as PeerMuteModel
                if (payload.peerId == selfParticipant.id) {
                    selfParticipant.setAudioEnabled(true)
                    notifyListeners { it.setAudioEnabled(true) }
                    participantController.notifyParticipantUpdated(selfParticipant)
                }
            }
        })


        // on producer closed
        roomNodeSocket.addMessageListener(WebSocketEvent.WEB_SOCKET_PRODUCER_CLOSED, object : SocketEventHandler {
            // The payload is cast only when the callback is a ConnectionHandler. With any other
            // ProducerManager, or none, the event is ignored.
            override suspend fun handle(event: InboundEvent) {
                (getMediaCallback() as? ConnectionHandler)?.let { handler ->
                    val payload = event.payload as ProducerClosedModel
                    handler.removeConsumer(payload.producerId)
                }
            }

        })

        // mute all video
        roomNodeSocket.addMessageListener(WebSocketEvent.WEB_SOCKET_MUTE_ALL_VIDEO, object : SocketEventHandler {
            override suspend fun handle(event: InboundEvent) {
               // Goes through disableVideo's checks, so the event has no effect if video is
               // unsupported or already off.
               disableVideo()
            }
        })

        // disable video
        roomNodeSocket.addMessageListener(WebSocketEvent.WEB_SOCKET_DISABLE_VIDEO, object : SocketEventHandler {
            override suspend fun handle(event: InboundEvent) {
                disableVideo()
            }
        })

        // mute all audio
        roomNodeSocket.addMessageListener(WebSocketEvent.WEB_SOCKET_MUTE_ALL_AUDIO, object : SocketEventHandler {
            override suspend fun handle(event: InboundEvent) {
                // If audio is blocked and not remote controlled, this handler ends by sending
                // MUTE_SELF_AUDIO, not by changing local state.
                disableAudio()
            }
        })

        // disable audio
        roomNodeSocket.addMessageListener(WebSocketEvent.WEB_SOCKET_DISABLE_AUDIO, object : SocketEventHandler {
            override suspend fun handle(event: InboundEvent) {
                disableAudio()
            }
        })
        // room message
        roomNodeSocket.addMessageListener(WebSocketEvent.WEB_SOCKET_ROOM_MESSAGE, object : SocketEventHandler {
            override suspend fun handle(event: InboundEvent) {
                val payload = event.payload as RoomMessageModel
                // Throws IllegalArgumentException if the message is not a JSON object, and the
                // same happens at the loop below if the payload is not one.
                val message = payload.message.jsonObject
                // If type is missing or is not a primitive, the safe call gives null, and toString
                // turns that into the text "null", so listeners always get a non-null String.
                val type = (message["type"] as? JsonPrimitive)?.content.toString()
                // With no payload key, no listener is notified at all.
                message["payload"]?.let { element ->
                    // keep only primitive values that convert to a non-null value
                    val values = HashMap<String, Any>()
                    for ((key, value) in element.jsonObject) {
                        val primitive = value as? JsonPrimitive ?: continue
                        // Example: a payload of {"a":1,"b":{"x":2}} drops b because it is not a
                        // primitive, and keeps a only if the converter returns non-null for it.
                        val converted = JsonValueConverter.convert(primitive) ?: continue
                        values[key] = converted
                    }
                    notifyListeners { it.onRoomMessage(type, values) }
                }
            }
        })

        // kicked
        roomNodeSocket.addMessageListener(WebSocketEvent.WEB_SOCKET_KICKED, object : SocketEventHandler {
            override suspend fun handle(event: InboundEvent) {
                onRemovedFromMeeting()
            }
        })
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onJoinRoom(webSocketJoinRoomModel: JoinRoomModel) {
        super.onJoinRoom(webSocketJoinRoomModel)

        // Both requests can fire in one join when the meeting type supports both and neither
        // permission is granted.
        if (MeetingTypeRules.isVideoSupported(meetingType) && !permissionController.hasPermission(PermissionType.CAMERA)) {
            notifyListeners { it.onRequestVideo() }
        }

        if (MeetingTypeRules.isAudioSupported(meetingType) && !permissionController.hasPermission(PermissionType.MICROPHONE)) {
            notifyListeners { it.onRequestAudio() }
        }

    }

    override fun onResume() {
        super.onResume()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onLeave() {
        super.onLeave()
    }

    /**
     * Each listener ends up with four callbacks in order: the REJECTED event,
     * onSelfParticipantUpdated, onRemovedFromMeeting and onSelfParticipantUpdated again.
     */
    override fun onRejected() {
        notifyListeners { it.notifyMeetingEvent(MeetingEvent.REJECTED) }
        // A peer the waiting room rejected is removed from the meeting.
        onRemovedFromMeeting()
    }

    override fun onAccepted() {
        notifyListeners { it.notifyMeetingEvent(MeetingEvent.ACCEPTED) }
    }

    override fun onDestroy() {
        super.onDestroy()
    }


    suspend fun enableVideo(){
        Logger.debug("DyteSelf.enableVideo")
        // The checks run in order: meeting type, then current state, then permission. An
        // unpermitted call therefore returns before anything is changed.
        if (MeetingTypeRules.isVideoSupported(meetingType).not()){
            Logger.debug("SelfController::enableVideo::cannot enable video in a $meetingType")
            return
        }
        if (selfParticipant.isVideoEnabled()){
            Logger.debug("DyteSelf.enableVideo::already enabled")
            return
        }
        if (isVideoPermitted().not()){
            Logger.debug("DyteSelf.enableVideo::not permitted")
            return
        }
        // The flag is set before the producer and capture calls, so a failure in either leaves the
        // participant marked as enabled.
        selfParticipant.setVideoEnabled(true)
        mediaCallback?.enableVideo()
        mediaUtils?.startVideo()
        notifyListeners { it.setVideoEnabled(true) }
        participantController.notifyParticipantChanged(selfParticipant)

    }

    suspend fun disableVideo(){
        Logger.debug("DyteSelf.disableVideo")
        if (MeetingTypeRules.isVideoSupported(meetingType).not()){
            Logger.debug("SelfController::disableVideo::cannot disable video in a $meetingType")
            return
        }
        if (selfParticipant.isVideoEnabled().not()){
            return
        }
        // The media call comes first here, the reverse of enableVideo. The stats are cleared along
        // with the flag, and the capture started through mediaUtils is not touched.
        mediaCallback?.disableVideo()
        selfParticipant.setVideoEnabled(false)
        selfParticipant.setParticipantStats(null)
        notifyListeners { it.setVideoEnabled(false) }
        participantController.notifyParticipantChanged(selfParticipant)
    }

    fun isVideoPermitted(): Boolean {
        // Delegates to the participant settings, using the participant's current permission flags.
        return participantInfo.config.settings.hasVideoPermission(selfParticipant.getPermissions())
    }


    suspend fun disableAudio(){
        Logger.debug("DyteSelf.disableAudio")
        if (MeetingTypeRules.isAudioSupported(meetingType).not()){
            Logger.debug("SelfController::disableAudio::cannot disable audio in a $meetingType")
            return
        }
        // No permission check is made on the way down, so muting works even without audio
        // permission.
        if (selfParticipant.isAudioEnabled().not()){
            return
        }
        // Runs on both branches, including the remote-controlled one that returns early.
        mediaCallback?.disableAudio()

        // if the audio is not blocked, apply the change locally
        if (!audioBlocked){
            selfParticipant.setAudioEnabled(false)
            notifyListeners { it.setAudioEnabled(false) }
            participantController.notifyParticipantUpdated(selfParticipant)
        }else{
            if (remoteControlled)
                return

            // The local flag is left unchanged. In this class it is set false only by the
            // PEER_MUTED handler when that event carries self's id.
            roomNodeSocket.sendMessage(RoomMethod.MUTE_SELF_AUDIO,null)
        }


    }

    suspend fun enableAudio(){
        Logger.debug("DyteSelf.enableAudio")
        if (MeetingTypeRules.isAudioSupported(meetingType).not()){
            Logger.debug("SelfController::enableAudio::cannot enable audio in a $meetingType")
            return
        }
        if (selfParticipant.isAudioEnabled()){
            Logger.debug("DyteSelf.enableAudio::already enabled")
            return
        }
        if (isAudioPermitted().not()){
            Logger.debug("DyteSelf.enableAudio::audio not allowed")
            return
        }
        // As in disableAudio, the media call is made on both paths, even when remote controlled.
        mediaCallback?.enableAudio()
        // Unlike the PEER_UNMUTED handler, this path changes state only when audio is not blocked.
        if (audioBlocked.not()){
            selfParticipant.setAudioEnabled(true)
            notifyListeners { it.setAudioEnabled(true) }
            participantController.notifyParticipantUpdated(participant = selfParticipant)
        }
        else{
            // Only the UN_MUTE_SELF_AUDIO message is skipped when remote controlled.
            if (remoteControlled.not())
                roomNodeSocket.sendMessage(RoomMethod.UN_MUTE_SELF_AUDIO,null)
        }
    }

    fun isAudioPermitted(): Boolean {
        return participantInfo.config.settings.hasAudioPermission(selfParticipant.getPermissions())
    }


    fun setAudioDevice(dyteAudioDevice: AudioDevice) {
        Logger.debug("DyteSelf.setDevice.audio.${dyteAudioDevice.deviceInfo.name}")
        // No permission or meeting-type check is made here, unlike setVideoDevice.
        mediaUtils?.setAudioDevice(dyteAudioDevice)
    }

    fun setVideoDevice(dyteVideoDevice: VideoDevice) {
        // Without video permission, even the device choice is refused.
        if (!isVideoPermitted()) {
            Logger.debug("DyteSelf.setDevice::not permitted")
            return
        }
        Logger.debug("DyteSelf.setDevice.video.${dyteVideoDevice.type.label}")
        mediaUtils?.setVideoDevice(device = dyteVideoDevice)
        // The producer receives the device type's label as its device id.
        mediaCallback?.setDeviceId(dyteVideoDevice.type.label)
        // getSelectedVideoDevice returns null for meeting types without video, so listeners then
        // get a placeholder device of kind UNKNOWN.
        notifyListeners { it.onVideoDeviceChanged(getSelectedVideoDevice()?: VideoDevice("", DeviceKind.UNKNOWN)) }
    }

    /**
     * Shares the screen's capture track as a screen-share producer. The share ends when the track
     * ends, as it does when the engine tells that the system stopped the share.
     */
    suspend fun enableScreenShare() {
        // The track is created and the stop watcher launched even when the callback is not a
        // PeerManager, in which case nothing is produced.
        val track = MediaTrack.create(MediaKind.Video)
        // UNDISPATCHED runs the coroutine on this thread up to its first suspension, so collection
        // of engine values starts before produceTrack is called.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            MediaEngine.DEFAULT.values.collect(ScreenShareCollector(object : ScreenShareStopListener {
                override suspend fun onScreenShareStopped() = track.stop()
            }))
        }
        (mediaCallback as? PeerManager)?.produceTrack(track, null)
    }

    fun setAudioBlocked(audioBlocked: Boolean) {
        // Only stores the flag. Current audio state is not re-evaluated; the new value applies
        // from the next enable or disable call.
        this.audioBlocked = audioBlocked
    }

    fun setMediaCallback(mediaCallback: ProducerManager?) {
        this.mediaCallback = mediaCallback
    }

    fun getSelfParticipant(): SelfParticipant {
        return selfParticipant
    }

    /** The hive controller's name for the local participant. */
    fun getSelf(): SelfParticipant = selfParticipant

    /**
     * Same check as isAudioPermitted; canPublishVideo below likewise matches isVideoPermitted.
     */
    fun canPublishAudio(): Boolean = isAudioPermitted()

    fun canPublishVideo(): Boolean = isVideoPermitted()

    fun setRoomJoined(joined: Boolean) {
        // Stored on the participant object, so any holder of that object sees the same value.
        selfParticipant.roomJoined = joined
    }

    fun isRoomJoined(): Boolean = selfParticipant.roomJoined

    /** Self's own peer left the media room: self was removed from the meeting. */
    fun onRemovedFromRoom() = onRemovedFromMeeting()

    fun getAudioBlocked(): Boolean {
        return audioBlocked
    }

    fun getParticipantSettings(): ParticipantSettings {
        return participantInfo.config.settings
    }

    fun getSelfPeer():SelfParticipant{
        return selfParticipant
    }


    /**
     * ConnectionHandler and PeerManager casts elsewhere in this class decide which optional
     * features the returned callback supports.
     */
    fun getMediaCallback():ProducerManager?{
        return mediaCallback
    }

    fun getSelfPreview(): VideoView{
        // The list and preview getters throw on an unsupported meeting type or a null helper,
        // while the selected-device getters below return null instead.
        if (MeetingTypeRules.isVideoSupported(meetingType).not()){
            Logger.warn("SelfController::getSelfPreview::cannot create selfPreview in a $meetingType meeting")
            throw IllegalStateException("SelfPreview not available in a $meetingType meeting")
        }
        // A missing videoUtils and a preview call that returns null both reach this branch and
        // throw the same exception.
        return videoUtils?.getPreviewView()?: kotlin.run {
            Logger.error("SelfController::getSelfPreview::videoUtils is null")
            throw IllegalStateException("Failed to get SelfPreview")
        }
    }

    fun getAudioDevices(): List<AudioDevice> {
        if (!MeetingTypeRules.isAudioSupported(meetingType))  {
            Logger.warn("SelfController::getAudioDevices::audio devices not available in a $meetingType meeting")
            throw IllegalStateException("AudioDevices not available in a $meetingType meeting")
        }
      // Example: in a meeting type that supports audio, a null mediaUtils throws "Failed to get
      // AudioDevices", not an empty list.
      return  mediaUtils?.getAudioDevices() ?: kotlin.run {
          Logger.error("SelfController::getAudioDevices::mediaUtils is null")
          throw IllegalStateException("Failed to get AudioDevices")
        }
    }

    fun getSelectedAudioDevice(): AudioDevice? {
        if (!MeetingTypeRules.isAudioSupported(meetingType)){
            Logger.warn("SelfController::getSelectedAudioDevice::audio devices not available in a $meetingType meeting")
            return null
        }
        // Null can mean unsupported audio, a null mediaUtils, or no device selected.
        return mediaUtils?.getSelectedAudioDevice()
    }

    fun getVideoDevices(): List<VideoDevice>{
        if (!MeetingTypeRules.isVideoSupported(meetingType)){
            Logger.error("SelfController::getVideoDevices::video devices not available in a $meetingType meeting")
            throw IllegalStateException("Video devices not available in a $meetingType meeting")
        }
        // The same two-stage failure as getAudioDevices, but the unsupported case is logged as an
        // error, not a warning.
        return mediaUtils?.getVideoDevices()?: kotlin.run {
            Logger.error("SelfController::getVideoDevices::mediaUtils is null")
            throw IllegalStateException("Failed to get Video devices")
        }

    }

    fun getSelectedVideoDevice(): VideoDevice?{
        if (MeetingTypeRules.isVideoSupported(meetingType).not()){
            Logger.warn("SelfController::getSelectedVideoDevice::video devices not available in a $meetingType meeting")

            return null
        }
        return mediaUtils?.getSelectedVideoDevice()
    }

    /**
     * Also reached from WEB_SOCKET_KICKED, onRejected and onRemovedFromRoom, so every removal path
     * runs the same teardown.
     */
    fun onRemovedFromMeeting() {
        Logger.debug("self::removed from meeting")
        // Internal controllers are destroyed first, before either socket is closed.
        internalEventsEmitter.notifyListeners { it.onDestroy() }
        roomNodeSocket.disconnect()
        // The suspending disconnect is only launched, not awaited, so listeners below can be
        // notified before the sockrates socket is closed.
        scope.launch {
            sockratesSocketService.disconnect()
        }
        notifyListeners { it.onRemovedFromMeeting() }
    }

    /**
     * Every public notification is followed by onSelfParticipantUpdated with the same participant
     * object, so listeners always receive two callbacks per event.
     */
    override fun notifyListeners(event: (DyteMeetingListener)-> Unit) {
        super.notifyListeners(event)
        super.notifyListeners{ it.onSelfParticipantUpdated(selfParticipant) }
    }
}
