package dyte.uikit

import core.Meeting
import core.MeetingFactory

/**
 * Stores the current [MeetingUiKit] instance and gives access to it.
 */
object UiKitProvider {

    private var instance: MeetingUiKit? = null

    /**
     * Returns the stored [MeetingUiKit] when its meeting info id matches the one in [uiKitInfo],
     * otherwise creates a new instance and updates the shared design tokens
     *
     * @return The [MeetingUiKit] instance
     */
    @JvmSynthetic
    fun getOrCreate(uiKitInfo: UiKitInfo): MeetingUiKit {
        return if (instance != null && instance?.meetingInfoV2?.id == uiKitInfo.meetingInfo.id) {
            requireNotNull(instance)
        } else {
            instance = MeetingUiKit(
                activity = uiKitInfo.activity,
                meetingInfo = null,
                meetingInfoV2 = uiKitInfo.meetingInfo,
                meeting = MeetingFactory.create(uiKitInfo.activity).apply { init(uiKitInfo.meetingInfo) },
                designTokens = uiKitInfo.designTokens
            )

            designTokens = uiKitInfo.designTokens

            requireNotNull(instance)
        }
    }

    @JvmSynthetic
    internal fun requireUiKit(): MeetingUiKit {
        return requireNotNull(instance)
    }

    /** Forgets [uiKit] once its meeting is left, so that the next launch makes a new one. */
    @JvmSynthetic
    internal fun release(uiKit: MeetingUiKit) {
        if (instance === uiKit) instance = null
    }

    @JvmSynthetic
    fun getMeeting(): Meeting {
        return requireUiKit().meeting
    }
}
