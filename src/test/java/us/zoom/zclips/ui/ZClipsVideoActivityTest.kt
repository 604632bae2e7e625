package us.zoom.zclips.ui

import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import us.zoom.zclips.ComposeScreen
import us.zoom.zclips.launcherEntry

@RunWith(RobolectricTestRunner::class)
class ZClipsVideoActivityTest {

    private lateinit var controller: ActivityController<ZClipsVideoActivity>
    private lateinit var screen: ComposeScreen

    @Before
    fun open() {
        controller = Robolectric.buildActivity(ZClipsVideoActivity::class.java, launcherEntry("Clip video")).setup()
        screen = ComposeScreen(controller.get())
        screen.idle()
    }

    @After
    fun close() {
        controller.pause().stop().destroy()
        screen.idle(100)
    }

    /** The tab content under the tab row draws the page of the selected tab. */
    @Test
    fun tabsSwitchBetweenCommentsTranscriptAndEngagement() {
        assertTrue(screen.shows("Clear tour of the first steps."))
        screen.click("Transcript")
        assertTrue(screen.shows("No transcript yet"))
        assertFalse(screen.shows("Clear tour"))
        screen.click("Engagement")
        assertTrue(screen.shows("No views or reactions yet"))
        screen.click("Comments")
        assertTrue(screen.shows("Clear tour of the first steps."))
    }

    /** The clip of the launcher's setting: its title and two comments, and the reply behind the replies link. */
    @Test
    fun showsTheClipOfTheLauncherWithItsCommentsAndReply() {
        assertTrue(screen.shows("Onboarding walkthrough"))
        assertTrue(screen.shows("Could you share the slides?"))
        assertFalse(screen.shows("Thanks! Setup is in the second part."))
        screen.click("Replies")
        assertTrue(screen.shows("Thanks! Setup is in the second part."))
        screen.click("Replies")
        assertFalse(screen.shows("Thanks! Setup is in the second part."))
    }

    /** Each comment's replies link opens and closes that comment's replies only (links: Avery's, Sam's once open, Kim's). */
    @Test
    fun eachCommentsRepliesLinkTogglesOnlyItsOwnReplies() {
        screen.click("Replies", 1)
        assertFalse(screen.shows("Thanks! Setup is in the second part."))
        screen.click("Replies")
        screen.click("Replies", 2)
        assertTrue(screen.shows("Thanks! Setup is in the second part."))
    }
}
