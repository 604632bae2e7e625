/*
 * Shows a scrolling column of buttons, one for each entry of screens in list order, and each
 * button runs its entry's lambda on this activity. Seven entries start an activity, some with JSON
 * read from a raw resource as an extra. Two swap the content for a fragment, two replace it with
 * Compose content, and the library and meeting entries first prepare stored settings and local
 * servers.
 */
package com.belrozo.videobox

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.library.LibraryActivity
import app.participant.MeetingInfo
import app.plugin.Plugin
import com.abhinaytrader.learners.R
import com.belrozo.videobox.billing.dialogDark
import com.belrozo.videobox.billing.dialogLight
import com.belrozo.videobox.view.mm.MMRemindersFragment
import com.spayee.applicationlevel.ApplicationLevel
import com.spayee.reader.activity.BillingDetailsActivity
import com.spayee.reader.activity.OrderDetailsActivity
import com.spayee.reader.activity.ReportBlockActivity
import config.ServerSettings
import dyte.uikit.UiKitInfo
import dyte.uikit.UiKitProvider
import reader.ReaderServer
import standin.MeetingServer
import us.zoom.feature.videoeffects.ui.ZmVideoEffectsHostActivity
import us.zoom.zclips.ui.ZClipsRecordingActivity
import us.zoom.zclips.ui.ZClipsVideoActivity
import us.zoom.zimmsg.chatlist.MMChatListFragment
import util.PrefsStore

/** The program's start: one button per screen that the code offers, each opening that screen. */
class LauncherActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // screens is set when the activity is constructed, so it is already filled here even
        // though it is declared below.
        for ((title, open) in screens) {
            list.addView(Button(this).apply {
                text = title
                // Inside apply, this is the Button, so the label is needed to pass the activity.
                setOnClickListener { open(this@LauncherActivity) }
            })
        }
        // The ScrollView keeps every button reachable when the list is taller than the screen.
        setContentView(ScrollView(this).apply { addView(list) })
    }

    /**
     * Each lambda gets only an Activity. The Compose entries cast it to ComponentActivity and
     * showFragment casts it to FragmentActivity; both casts hold because this is an
     * AppCompatActivity.
     */
    private val screens: List<Pair<String, (Activity) -> Unit>> = listOf(
        "Video effects" to { it.startActivity(Intent(it, ZmVideoEffectsHostActivity::class.java)) },
        "Chat list" to { a -> a.showFragment(MMChatListFragment()) },
        "Reminders" to { a -> a.showFragment(MMRemindersFragment()) },
        "Confirm dialog" to { a -> (a as ComponentActivity).setContent { dialogLight() } },
        "Confirm dialog (dark)" to { a -> (a as ComponentActivity).setContent { dialogDark() } },
        "Library" to { a ->
            // Signed in as the reader of the settings, against this machine's reader server stand-in.
            PrefsStore.getInstance(a).apply {
                // The user, org and token come from string resources and are written before the
                // library activity starts.
                putString("userId", a.getString(R.string.reader_user_id))
                putString("orgId", a.getString(R.string.reader_org_id))
                putString("authToken", a.getString(R.string.reader_auth_token))
            }
            // Runs before startActivity, with the reader server held at application level.
            ReaderServer.ensureRunning(ApplicationLevel.getInstance().readerServer)
            a.startActivity(Intent(a, LibraryActivity::class.java))
        },
        "Record a clip" to { it.startActivity(Intent(it, ZClipsRecordingActivity::class.java)) },
        "Clip video" to { // the clip of the setting res/raw/clip.json
            // The whole clip resource is read into one string for the CLIP extra, and use closes
            // the reader afterwards.
            it.startActivity(Intent(it, ZClipsVideoActivity::class.java).putExtra(ZClipsVideoActivity.CLIP, it.resources.openRawResource(R.raw.clip).bufferedReader().use { r -> r.readText() }))
        },
        "Order details" to { it.startActivity(Intent(it, OrderDetailsActivity::class.java).putExtra(OrderDetailsActivity.ORDER, order(it))) },
        "Billing details" to { it.startActivity(Intent(it, BillingDetailsActivity::class.java).putExtra(BillingDetailsActivity.ORDER, order(it))) },
        "Report block" to { it.startActivity(Intent(it, ReportBlockActivity::class.java)) },
        "Meeting" to { a ->
            // The room, name, preset (host, waiting room) and the room's plugins of the settings, on
            // this machine's meeting server stand-in.
            if (System.getProperty(ServerSettings.SERVER) == null) MeetingServer().start()
            // Ids and names pair up by position, each with an empty third argument. zip stops at
            // the shorter array, so 3 ids and 2 names give 2 plugins.
            val plugins = a.resources.getStringArray(R.array.meeting_plugin_ids)
                .zip(a.resources.getStringArray(R.array.meeting_plugin_names)) { id, name -> Plugin(id, name, "") }
            // Room and display name are positional; host controls and the waiting room come from
            // boolean resources.
            val info = MeetingInfo(
                a.getString(R.string.meeting_room), a.getString(R.string.meeting_display_name),
                hostControls = a.resources.getBoolean(R.bool.meeting_host),
                waitingRoomEnabled = a.resources.getBoolean(R.bool.meeting_waiting_room),
                plugins = plugins,
            )
            UiKitProvider.getOrCreate(UiKitInfo(a, info)).launch()
        },
    )

    /** The order that the order and billing screens open with: the setting res/raw/order.json. */
    private fun order(activity: Activity) = activity.resources.openRawResource(R.raw.order).bufferedReader().use { it.readText() }
}

/** Shows one fragment in place of the launcher's list. */
private fun Activity.showFragment(fragment: Fragment) {
    // Removes the launcher's list from the content frame before the fragment is added there.
    // commitNow applies the transaction before returning, and the !! throws if the content frame
    // is missing.
    findViewById<ViewGroup>(android.R.id.content)!!.removeAllViews()
    (this as FragmentActivity).supportFragmentManager.beginTransaction()
        .add(android.R.id.content, fragment).commitNow()
}
