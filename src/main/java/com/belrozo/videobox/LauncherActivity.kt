package com.belrozo.videobox

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.appcompat.app.AppCompatActivity
import us.zoom.zclips.ui.ZClipsRecordingActivity
import us.zoom.zclips.ui.ZClipsVideoActivity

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
        "Record a clip" to { it.startActivity(Intent(it, ZClipsRecordingActivity::class.java)) },
        "Clip video" to { it.startActivity(Intent(it, ZClipsVideoActivity::class.java)) },
    )
}
