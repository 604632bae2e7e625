/*
 * Turns each AvatarUiState emitted by a flow into UI actions on the owning Zm3DAvatarFragment.
 * Every emission runs three independent checks in order: an optional effects refresh, an optional
 * launch of the customized avatar creation screen, and then a bottom sheet show or dismiss.
 */
package us.zoom.feature.videoeffects.ui.avatar

import kotlinx.coroutines.flow.FlowCollector
import us.zoom.feature.videoeffects.ui.avatar.customized.ZmCreateCustomized3DAvatarActivity
import us.zoom.proguard.AvatarUiState

class AvatarStateCollector(
    private val fragment: Zm3DAvatarFragment,
) : FlowCollector<AvatarUiState> {
    override suspend fun emit(value: AvatarUiState) {
        if (value.needRefresh) {
            fragment.refreshVideoEffects()
        }
        if (value.launchCreateAvatar) {
            val createAvatarType = value.createAvatarType
            val createAvatarIndex = value.createAvatarIndex
            // If the fragment has no context, for example while detached, the launch is skipped
            // and nothing else is done with the request.
            fragment.context?.let { context ->
                ZmCreateCustomized3DAvatarActivity.launch(
                    context,
                    createAvatarType,
                    createAvatarIndex,
                )
            }
        }
        // The sheet state is reapplied on every emission, so any state without showBottomSheet
        // asks the fragment manager to dismiss the sheet.
        if (value.showBottomSheet) {
            val actionState = value.actionState
            fragment.activity?.supportFragmentManager?.let { fragmentManager ->
                Zm3DAvatarBottomSheet.show(
                    fragmentManager,
                    actionState,
                )
            }
        } else {
            fragment.activity?.supportFragmentManager?.let { fragmentManager ->
                Zm3DAvatarBottomSheet.dismiss(
                    fragmentManager,
                )
            }
        }
    }
}
