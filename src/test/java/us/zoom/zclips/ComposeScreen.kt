/*
 * Reads and presses Compose UI in Robolectric tests. idle() runs due main-looper tasks while
 * stepping the fake clock. nodes() collects merged semantics nodes from the activity window and
 * from each showing dialog, and texts(), shows() and click() search those nodes by text. click()
 * idles after pressing, so callers read the updated screen. launcherEntry() presses a launcher
 * button and returns the intent it started, so a test can open a screen the way the app does.
 */
package us.zoom.zclips

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import com.belrozo.videobox.LauncherActivity
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock

/** Reads and presses the Compose texts of an activity and its dialogs under Robolectric. */
class ComposeScreen(private val activity: Activity) {

    /** Runs the main looper for [millis] of the fake clock, which also draws the frames due. */
    fun idle(millis: Long = 50) {
        val looper = shadowOf(Looper.getMainLooper())
        val end = SystemClock.uptimeMillis() + millis
        var tasks = 0
        // The range starts at 1, so a next-task time of zero ends the loop. A task due after end
        // is left for a later call.
        while (looper.nextScheduledTaskTime.toMillis() in 1..end) {
            val next = looper.nextScheduledTaskTime.toMillis()
            // Moves the clock to each task's own time before running it. For example, with the
            // clock at 1000 and a task at 1016, the clock advances by 16 ms.
            if (next > SystemClock.uptimeMillis()) {
                ShadowSystemClock.advanceBy(Duration.ofMillis(next - SystemClock.uptimeMillis()))
            }
            looper.runOneTask()
            // A running progress animation asks for frames without end.
            if (++tasks > 5000) break
        }
        // Tops the clock up to end when the queue runs dry early, so idle(3000) lets a
        // three-second countdown fully elapse.
        if (end > SystemClock.uptimeMillis()) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(end - SystemClock.uptimeMillis()))
        }
    }

    private fun nodes(): List<SemanticsNode> {
        val roots = listOf(activity.window.decorView) +
            ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView }
        return roots.flatMap { composeRoots(it) }.flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }
    }

    private fun composeRoots(view: View): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Text parts are joined with spaces, so a merged button holding a timer and a label reads e.g.
     * "00:01 Finish". A node with no text gives an empty string, which texts() drops.
     */
    private fun textOf(node: SemanticsNode): String =
        node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text }.orEmpty()

    fun texts(): List<String> = nodes().map { textOf(it) }.filter { it.isNotEmpty() }

    fun shows(text: String): Boolean = texts().any { it.contains(text) }

    /** Presses the [index]th pressable node whose text is [text] (else the first that contains it). */
    fun click(text: String, index: Int = 0) {
        val pressable = nodes().filter { it.config.getOrNull(SemanticsActions.OnClick) != null }
        // An exact text match wins. With fewer exact matches than index + 1, the index is ignored
        // and the first node containing the text is pressed. With neither, error() lists the texts
        // on screen.
        val node = pressable.filter { textOf(it) == text }.getOrNull(index) ?: pressable.firstOrNull { textOf(it).contains(text) }
            ?: error("nothing to press with '$text' in ${texts()}")
        node.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }
}

/** Presses the launcher's entry [title] and returns the intent that it starts. */
fun launcherEntry(title: String): Intent {
    val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
    // The casts expect the launcher's content to be a ScrollView over a LinearLayout of Buttons
    // only. single() throws unless exactly one button has the title.
    val list = (launcher.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ScrollView).getChildAt(0) as LinearLayout
    (0 until list.childCount).map { list.getChildAt(it) as Button }.single { it.text == title }.performClick()
    return shadowOf(launcher).nextStartedActivity
}
