/*
 * Checks that the Robolectric application is the same object ApplicationLevel.getInstance returns,
 * and that LauncherActivity's content view is a ScrollView that is shown.
 */
package com.belrozo.videobox

import android.view.ViewGroup
import android.widget.ScrollView
import org.robolectric.RuntimeEnvironment
import com.spayee.applicationlevel.ApplicationLevel
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun programStartsWithItsApplicationAndShowsTheLauncherList() {
        val app = RuntimeEnvironment.getApplication()
        assertSame(app, ApplicationLevel.getInstance())
        val activity = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        // The first child of the system content frame is the view the activity set as its content.
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
        assertTrue(content is ScrollView && content.isShown)
    }
}
