package us.zoom.zclips.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.Surface
import androidx.compose.runtime.currentComposer
import org.json.JSONArray
import org.json.JSONObject
import us.zoom.proguard.ChatMessage
import us.zoom.proguard.ZClipsVideo
import us.zoom.zclips.ui.composeUI.ZClipsVideoPage

/** Shows the clip video page of the clip it is given (extra [CLIP], JSON) with its comments. */
class ZClipsVideoActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val clip = intent.getStringExtra(CLIP)?.let { JSONObject(it) }
        val video = clip?.let { ZClipsVideo(it.getString("title"), comments(it.optJSONArray("comments"))) }
        setContent { Surface { ZClipsVideoPage(null, video, null, currentComposer, 0, 1) } }
    }

    /** The comments of a JSON list, each with its replies. */
    private fun comments(list: JSONArray?): List<ChatMessage> = List(list?.length() ?: 0) { index ->
        val comment = list!!.getJSONObject(index)
        ChatMessage(
            comment.getString("id"), comment.getString("text"), comment.optString("name"), comment.optString("avatarPath"),
            comment.optLong("time"), comments(comment.optJSONArray("replies")),
        )
    }

    companion object {
        const val CLIP = "clip"
    }
}
