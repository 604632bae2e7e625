package us.zoom.feature.videoeffects.ui.avatar.customized

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import us.zoom.videomeetings.R

/** The customized-avatar creator, opened for the avatar of type and index (-1 for a new one). */
class ZmCreateCustomized3DAvatarActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.zm_video_effects_create_avatar)
    }

    companion object {
        const val EXTRA_TYPE = "type"
        const val EXTRA_INDEX = "index"

        @JvmStatic
        fun launch(context: Context, type: Int, index: Int) {
            val intent = Intent(context, ZmCreateCustomized3DAvatarActivity::class.java)
                .putExtra(EXTRA_TYPE, type)
                .putExtra(EXTRA_INDEX, index)
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}
