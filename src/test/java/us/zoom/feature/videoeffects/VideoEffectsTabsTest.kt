/*
 * Drives ZmVideoEffectsHostActivity under Robolectric through its tabs: avatars at position 0,
 * virtual backgrounds at 1 and video filters at 2. Helpers find list items by the text of their
 * name view, click them, and run the main looper after each action, so posted work finishes before
 * the next check. Tests cover selection and removal, selection that waits for a download report,
 * the cap of three customized avatars, the long-press sheet for customized avatars, toasts when an
 * avatar blocks blur or a filter, and the media-image permission flow for adding a background.
 */
package us.zoom.feature.videoeffects

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import us.zoom.feature.videoeffects.ui.ZmVideoEffectsHostActivity
import us.zoom.feature.videoeffects.ui.avatar.customized.ZmCreateCustomized3DAvatarActivity
import us.zoom.videomeetings.R

@RunWith(RobolectricTestRunner::class)
class VideoEffectsTabsTest {
    /**
     * A new activity is built and taken through setup for each test method, so no selection
     * carries over between tests.
     */
    private val activity = Robolectric.buildActivity(ZmVideoEffectsHostActivity::class.java).setup().get()

    /**
     * Runs every task already queued on the paused main looper without advancing the clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun showTab(position: Int) {
        // Selects a tab by position; the list read afterwards comes from the fragment in
        // R.id.container.
        ActivityCompat.requireViewById<TabLayout>(activity, R.id.tabs).getTabAt(position)!!.select()
        idle()
    }

    private fun items(): List<View> {
        // The container fragment's root view is the RecyclerView; measuring and laying it out at
        // 1080 by 2400 makes it create children, and only items that fit in that area are
        // returned.
        val list = activity.supportFragmentManager.findFragmentById(R.id.container)!!.requireView() as RecyclerView
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 2400)
        return (0 until list.childCount).map(list::getChildAt)
    }

    private fun name(item: View) = item.findViewById<TextView>(R.id.name)!!.text.toString()

    private fun labels() = items().map(::name)

    /**
     * single throws if no item, or more than one item, carries the label.
     */
    private fun item(label: String) = items().single { name(it) == label }

    private fun click(label: String) {
        item(label).performClick()
        idle()
    }

    private fun remove(label: String) {
        item(label).findViewById<View>(R.id.remove)!!.performClick()
        idle()
    }

    private fun string(id: Int) = activity.getString(id)

    /**
     * Found by fragment tag; null means the sheet is not showing.
     */
    private fun sheet() = activity.supportFragmentManager.findFragmentByTag("Zm3DAvatarBottomSheet") as DialogFragment?

    private fun addCustomizedAvatar() {
        click(string(R.string.zm_video_effects_add_avatar))
        // Taking the started intent keeps later nextStartedActivity reads from seeing this launch.
        shadowOf(activity).nextStartedActivity // the creator, opened once the default components are downloaded
    }

    private fun addImage(uri: String) {
        // The permission is granted first, so clicking the add entry goes straight to a picker
        // started for a result.
        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        click(string(R.string.zm_video_effects_add_image))
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        // The picked uri is fed back as the result; the new item is labelled with its last path
        // segment, as with "beach7" below.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.parse(uri)))
        idle()
    }

    @Test
    fun avatarTabListsAvatarsAndTheAddEntry() {
        assertEquals(listOf("Cat", "Robot", "Panda", string(R.string.zm_video_effects_add_avatar)), labels())
    }

    @Test
    fun applyingAnAvatarSelectsItAndRemovingClearsIt() {
        click("Cat")
        assertTrue(item("Cat").isSelected)
        remove("Cat")
        assertFalse(item("Cat").isSelected)
    }

    @Test
    fun anAvatarNotDownloadedIsAppliedWhenItsDownloadIsReported() {
        // Before the looper runs, Robot is not selected; the queued download report then applies
        // it.
        item("Robot").performClick()
        assertFalse(item("Robot").isSelected)
        idle()
        assertTrue(item("Robot").isSelected)
    }

    @Test
    fun addingPastTheLimitShowsTheToast() {
        // Three additions give "Custom 1" to "Custom 3"; a fourth click shows the max-count toast
        // and adds nothing.
        repeat(3) { addCustomizedAvatar() }
        assertEquals(listOf("Custom 1", "Custom 2", "Custom 3"), labels().filter { it.startsWith("Custom") })
        click(string(R.string.zm_video_effects_add_avatar))
        assertEquals(string(R.string.zm_video_effects_toast_exceed_max_customized_avatar_count_371962), ShadowToast.getTextOfLatestToast())
        assertEquals(3, labels().count { it.startsWith("Custom") })
    }

    @Test
    fun addingACustomizedAvatarLaunchesTheCreatorForANewOne() {
        click(string(R.string.zm_video_effects_add_avatar))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ZmCreateCustomized3DAvatarActivity::class.java.name, started.component!!.className)
        // For a new avatar EXTRA_TYPE is -1, and the default 0 passed here would show if the extra
        // were missing.
        assertEquals(-1, started.getIntExtra(ZmCreateCustomized3DAvatarActivity.EXTRA_TYPE, 0))
    }

    @Test
    fun longPressOpensTheSheetAndEditLaunchesTheCreatorWithTypeAndIndex() {
        addCustomizedAvatar()
        item("Custom 1").performLongClick()
        idle()
        // The sheet's root holds one Button per action in the order Edit, Delete, Download,
        // Cancel; later tests click them by child index.
        val buttons = (sheet()!!.requireView() as android.view.ViewGroup).let { v -> (0 until v.childCount).map { v.getChildAt(it) as Button } }
        assertEquals(listOf("Edit", "Delete", "Download", "Cancel"), buttons.map { it.text.toString() })
        buttons.first().performClick()
        idle()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ZmCreateCustomized3DAvatarActivity::class.java.name, started.component!!.className)
        assertEquals(1, started.getIntExtra(ZmCreateCustomized3DAvatarActivity.EXTRA_TYPE, -1))
        assertEquals(1, started.getIntExtra(ZmCreateCustomized3DAvatarActivity.EXTRA_INDEX, -1))
        // The sheet is gone once Edit has launched the creator with type 1 and index 1.
        assertNull(sheet())
    }

    @Test
    fun longPressOnABuiltInAvatarOpensNoSheet() {
        item("Cat").performLongClick()
        idle()
        assertNull(sheet())
    }

    @Test
    fun deleteInTheSheetRemovesTheCustomizedAvatar() {
        addCustomizedAvatar()
        item("Custom 1").performLongClick()
        // Child 1 of the sheet is Delete.
        idle()
        (sheet()!!.requireView() as android.view.ViewGroup).getChildAt(1).performClick()
        idle()
        assertFalse("Custom 1" in labels())
    }

    @Test
    fun downloadInTheSheetAppliesTheCustomizedAvatarOnceItsElementsAreDownloaded() {
        addCustomizedAvatar()
        item("Custom 1").performLongClick()
        // Child 2 of the sheet is Download.
        idle()
        (sheet()!!.requireView() as android.view.ViewGroup).getChildAt(2).performClick()
        idle()
        assertTrue(item("Custom 1").isSelected)
    }

    @Test
    fun virtualBackgroundTabSelectsABackground() {
        showTab(1)
        // On the background tab, None starts out selected.
        assertTrue(item("None").isSelected)
        click("Beach")
        assertTrue(item("Beach").isSelected)
        assertFalse(item("None").isSelected)
    }

    @Test
    fun blurIsBlockedWithAToastWhileAnAvatarIsOn() {
        click("Cat")
        showTab(1)
        click("Blur")
        assertEquals(string(R.string.zm_video_effects_toast_blur_unavailable_with_avatars_210764), ShadowToast.getTextOfLatestToast())
        // With an avatar applied, clicking Blur shows the toast and leaves Blur unselected.
        assertFalse(item("Blur").isSelected)
    }

    @Test
    fun anImageIsAddedWhenThePermissionIsGrantedAndCanBeRemoved() {
        showTab(1)
        // The label checked below is the uri's last path segment.
        addImage("content://media/picked/beach7")
        assertTrue("beach7" in labels())
        remove("beach7")
        assertFalse("beach7" in labels())
    }

    @Test
    fun aDeniedPermissionIsAskedOnceThenNotAgain() {
        showTab(1)
        click(string(R.string.zm_video_effects_add_image))
        val request = shadowOf(activity).lastRequestedPermission
        assertNotNull(request)
        assertEquals(listOf(Manifest.permission.READ_MEDIA_IMAGES), request.requestedPermissions.toList())
        // The denial is delivered by hand, and idle then gives the activity the chance to ask
        // again.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()
        // The same request object means no new request followed the denial.
        assertSame(request, shadowOf(activity).lastRequestedPermission)
        // Drains every intent started for a result; the only one is the system permission request,
        // so no picker was opened.
        val started = generateSequence { shadowOf(activity).nextStartedActivityForResult }.map { it.intent.action }.toList()
        assertEquals(listOf("android.content.pm.action.REQUEST_PERMISSIONS"), started)
    }

    @Test
    fun videoFilterTabSelectsAFilter() {
        showTab(2)
        click("Sepia")
        assertTrue(item("Sepia").isSelected)
        assertFalse(item("None").isSelected)
    }

    @Test
    fun aFilterNotDownloadedIsSelectedWhenItsDownloadIsReported() {
        showTab(2)
        // As with avatars, Mono stays unselected until the looper delivers its download report.
        item("Mono").performClick()
        assertFalse(item("Mono").isSelected)
        idle()
        assertTrue(item("Mono").isSelected)
    }

    @Test
    fun aFilterShowsTheToastWhenAnAvatarBlocksIt() {
        click("Cat")
        showTab(2)
        click("Sepia")
        assertEquals(string(R.string.zm_video_effects_toast_filter_unavailable_with_avatars_210764), ShadowToast.getTextOfLatestToast())
        // The blocked filter leaves None selected.
        assertTrue(item("None").isSelected)
    }
}
