/*
 * Drives ZmCustomDialog, a Compose dialog, in two ways: opened from LauncherActivity's Confirm
 * dialog entry, and composed straight into a ComponentActivity with recorded callbacks under day
 * and night qualifiers. Both paths find the dialog among the shown dialogs and locate its Compose
 * root inside the dialog window. They then press a button by invoking the OnClick semantics action
 * of the node whose text matches the label. The main looper is idled after each press, so toasts,
 * dismissal and finish calls have run before the checks.
 */
package com.belrozo.videobox.billing

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.belrozo.videobox.LauncherActivity
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import testing.settle

@RunWith(RobolectricTestRunner::class)
class ZmCustomDialogTest {

    /**
     * Depth-first search of a view tree for the first view that is a Compose root; returns null
     * when the tree holds none.
     */
    private fun composeRoot(view: View): ViewRootForTest? = when (view) {
        is ViewRootForTest -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { composeRoot(view.getChildAt(it)) }
        else -> null
    }

    /** The last compose dialog shown, once its window has laid out its content; other dialogs are passed over. */
    private fun composeDialog(): Dialog {
        var dialog: Dialog? = null
        shadowOf(Looper.getMainLooper()).idle()
        settle {
            // Until the check holds, dialog may be null or still hold no Compose root, so it is
            // read again on every check.
            dialog = ShadowDialog.getShownDialogs().lastOrNull { it.javaClass.simpleName == "DialogWrapper" }
            dialog?.let { composeRoot(it.window!!.decorView) } != null
        }
        return dialog!!
    }

    /** Shows the dialog, presses the button with this label and returns what the callbacks saw. */
    private fun press(label: String, qualifiers: String): Pair<List<String>, ComponentActivity> {
        // Qualifiers are set before the activity is built, so it starts in the day or night
        // configuration.
        RuntimeEnvironment.setQualifiers(qualifiers)
        val calls = mutableListOf<String>()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            ZmCustomDialog(
                activity = activity,
                title = "Buy the course?",
                message = "You will be charged at checkout.",
                okButton = "Buy",
                cancelButton = "Not now",
                onDismissClicked = { calls += "dismiss" },
                onOkClicked = { calls += "ok" },
                setShowDialog = { calls += "show $it" }
            )
        }
        val root = composeRoot(composeDialog().window!!.decorView)!!
        // With merging on, a button's label text is merged into the clickable node, so looking up
        // the label yields the node that holds OnClick.
        val nodes = root.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)
        assertTrue(nodes.any { it.config.getOrNull(SemanticsProperties.Text)?.joinToString() == "Buy the course?" })
        val button = nodes.first { it.config.getOrNull(SemanticsProperties.Text)?.joinToString() == label }
        button.config[SemanticsActions.OnClick].action!!.invoke()
        return calls to activity
    }

    @Test
    fun launcherDialogOkKeepsItAndCancelHidesItAndFinishes() {
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        // The content frame holds a scroll view, and the first child of that scroll view is the
        // column of entry buttons.
        val list = (launcher.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup
        (0 until list.childCount).map(list::getChildAt).first { (it as Button).text == "Confirm dialog" }.performClick()
        val looper = shadowOf(Looper.getMainLooper())
        val dialog = composeDialog()
        fun click(label: String) {
            composeRoot(dialog.window!!.decorView)!!.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)
                .first { it.config.getOrNull(SemanticsProperties.Text)?.joinToString() == label }
                .config[SemanticsActions.OnClick].action!!.invoke()
            looper.idle()
        }
        click("OK")
        assertEquals("Continuing.", ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing)
        assertFalse(launcher.isFinishing)
        click("Cancel")
        assertFalse(dialog.isShowing)
        assertTrue(launcher.isFinishing)
    }

    @Test
    fun okAndCancelInBothThemes() {
        for (theme in listOf("notnight", "night")) {
            val (okCalls, okActivity) = press("Buy", theme)
            assertEquals(listOf("ok"), okCalls)
            assertFalse(okActivity.isFinishing)

            val (cancelCalls, cancelActivity) = press("Not now", theme)
            // Cancel runs the dismiss callback, then hides the dialog with false, in that order,
            // and finishes the host activity; OK calls only its own callback.
            assertEquals(listOf("dismiss", "show false"), cancelCalls)
            assertTrue(cancelActivity.isFinishing)
        }
    }
}
