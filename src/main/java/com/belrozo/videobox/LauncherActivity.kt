package com.belrozo.videobox

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.appcompat.app.AppCompatActivity
import app.library.LibraryActivity
import com.abhinaytrader.learners.R
import com.spayee.applicationlevel.ApplicationLevel
import reader.ReaderServer
import util.PrefsStore

/** The program's start: one button per screen that the code offers, each opening that screen. */
class LauncherActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        for ((title, open) in screens) {
            list.addView(Button(this).apply {
                text = title
                setOnClickListener { open(this@LauncherActivity) }
            })
        }
        setContentView(ScrollView(this).apply { addView(list) })
    }

    private val screens: List<Pair<String, (Activity) -> Unit>> = listOf(
        "Library" to { a ->
            // Signed in as the reader of the settings, against this machine's reader server stand-in.
            PrefsStore.getInstance(a).apply {
                putString("userId", a.getString(R.string.reader_user_id))
                putString("orgId", a.getString(R.string.reader_org_id))
                putString("authToken", a.getString(R.string.reader_auth_token))
            }
            ReaderServer.ensureRunning(ApplicationLevel.getInstance().readerServer)
            a.startActivity(Intent(a, LibraryActivity::class.java))
        },
    )
}
