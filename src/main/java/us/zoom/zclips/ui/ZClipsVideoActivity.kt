package us.zoom.zclips.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.Surface
import androidx.compose.runtime.currentComposer
import us.zoom.zclips.ui.composeUI.PreviewZClipsVideo

/** Shows the clip video page with its sample clip and comments. */
class ZClipsVideoActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { Surface { PreviewZClipsVideo(currentComposer, 0) } }
    }
}
