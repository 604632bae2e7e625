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

@RunWith(RobolectricTestRunner::class)
class ZClipsVideoActivityTest {

    private lateinit var controller: ActivityController<ZClipsVideoActivity>
    private lateinit var screen: ComposeScreen

    @Before
    fun open() {
        controller = Robolectric.buildActivity(ZClipsVideoActivity::class.java).setup()
        screen = ComposeScreen(controller.get())
        screen.idle()
    }

    @After
    fun close() {
        controller.pause().stop().destroy()
        screen.idle(100)
    }

    @Test
    fun tabsSwitchBetweenCommentsTranscriptAndEngagement() {
        assertTrue(screen.shows("Nice walkthrough of the new release."))
        screen.click("Transcript")
        assertTrue(screen.shows("No transcript yet for Release walkthrough"))
        assertFalse(screen.shows("Nice walkthrough"))
        screen.click("Engagement")
        assertTrue(screen.shows("No views or reactions yet for Release walkthrough"))
        screen.click("Comments")
        assertTrue(screen.shows("Nice walkthrough of the new release."))
    }

    @Test
    fun repliesLinkTogglesTheReplies() {
        assertFalse(screen.shows("Thanks! The second part covers setup."))
        screen.click("Replies")
        assertTrue(screen.shows("Thanks! The second part covers setup."))
        assertTrue(screen.shows("Could you share the slides?"))
        screen.click("Replies")
        assertFalse(screen.shows("Could you share the slides?"))
    }
}
