package us.zoom.feature.videoeffects.ui.avatar

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import us.zoom.videomeetings.R

/** The action sheet of a customized avatar: one button per action, then Cancel. */
class Zm3DAvatarBottomSheet : BottomSheetDialogFragment() {
    // Holds the view model's callbacks, so it is not saved with the fragment.
    private var actionState: Zm3DAvaterActionState? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val state = actionState ?: Zm3DAvaterActionState()
        val list = LinearLayout(inflater.context).apply { orientation = LinearLayout.VERTICAL }
        state.actions.forEach { action ->
            list.addView(button(list, action.labelRes) { state.targetItem?.let(action::perform) })
        }
        list.addView(button(list, R.string.zm_video_effects_cancel) { state.onCancel() })
        return list
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        actionState?.onCancel?.invoke()
    }

    private fun button(parent: ViewGroup, labelRes: Int, onClick: () -> Unit): Button =
        Button(parent.context).apply {
            setText(labelRes)
            setOnClickListener { onClick() }
        }

    companion object {
        private const val TAG = "Zm3DAvatarBottomSheet"

        @JvmStatic
        fun show(fragmentManager: FragmentManager, actionState: Zm3DAvaterActionState?) {
            dismiss(fragmentManager)
            Zm3DAvatarBottomSheet().also { it.actionState = actionState }.show(fragmentManager, TAG)
        }

        @JvmStatic
        fun dismiss(fragmentManager: FragmentManager) {
            (fragmentManager.findFragmentByTag(TAG) as? Zm3DAvatarBottomSheet)?.dismissAllowingStateLoss()
        }
    }
}
