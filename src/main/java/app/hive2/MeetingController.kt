package app.hive2

import observability.Logger
import app.call.ProducerManager
import app.call.PeerManager
import app.call.ConnectionHandler
import ik.StateListener

class MeetingController {
    private lateinit var _sfuUtils: ProducerManager
    private var isSfuEnabled = false

    /**
     * Usable directly as an onGranted or onDenied callback.
     */
    object PermissionsGranted : () -> Unit {
        override fun invoke() {
            Logger.info("permissions granted")
        }
    }

    object PermissionsDenied : () -> Unit {
        override fun invoke() {
            Logger.info("------permissions denied")
        }
    }

    /**
     * Pushes the current state to the listener as soon as it is invoked.
     */
    class ListenerSetup(private val controller: MeetingController) : (StateListener) -> Unit {
        override fun invoke(it: StateListener) {
            it.onStateUpdated(controller.stateHolder().currentState())
        }
    }

    private fun initVideoAudioMeetingSfu() {
        // _sfuUtils must be assigned first, and must match the type this flag selects. Otherwise
        // the property access or the cast throws.
        if (isSfuEnabled)
            (_sfuUtils as PeerManager).init()
        else  {
            (_sfuUtils as ConnectionHandler).attach(this)
        }
    }

    private fun initVideoAudioMeetingInit() {
        speakerManager.getMediaUtils().init()
    }
}
