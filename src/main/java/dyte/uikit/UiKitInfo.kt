/*
 * Carries the activity, meeting info and design tokens that UiKitProvider.getOrCreate turns into a
 * MeetingUiKit; tokens fall back to DesignTokensDefaults.create() when omitted.
 */
package dyte.uikit

import android.app.Activity
import app.participant.MeetingInfo
import theme.DesignTokens
import theme.DesignTokensDefaults

data class UiKitInfo(
    val activity: Activity,
    val meetingInfo: MeetingInfo,
    val designTokens: DesignTokens = DesignTokensDefaults.create()
) {
    override fun toString(): String =
        "DyteUIKitInfo(activity=$activity, dyteMeetingInfo=$meetingInfo, designTokens=$designTokens)"
}
