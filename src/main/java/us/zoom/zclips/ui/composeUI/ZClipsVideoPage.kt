/*
 * Builds a clip screen in Compose: a 16:9 title header, a three-tab row and a content area, along
 * with the comments, transcript and engagement pages and two previews. Each public function opens
 * a restart group and runs its private lambda body with that composer. When the group can
 * recompose, it updates the scope with an object built from the original arguments. Bit 1 of
 * default marks an omitted modifier, which then becomes the plain Modifier. The tab state is
 * remembered once per page and shared by the tab row and the tab content.
 */
package us.zoom.zclips.ui.composeUI

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlin.jvm.internal.Ref
import us.zoom.proguard.ChatMessage
import us.zoom.proguard.ZClipsVideo
import us.zoom.videomeetings.R
import us.zoom.zclips.MessageEntity
import us.zoom.zclips.getShowReplies
import us.zoom.zclips.previewMessage
import us.zoom.zclips.ui.FixedTabLayoutState

/** A clip: the video, then the Comments, Transcript and Engagement tabs. */
fun ZClipsVideoPage(modifier: Modifier?, video: ZClipsVideo?, comments: ChatMessage?, composer: Composer, changed: Int, default: Int) {
    val c = composer.startRestartGroup(-2009326071)
    (videoPageBody as ComposableLambda).invoke(if (default and 1 != 0) Modifier else modifier ?: Modifier, video, comments, c, changed)
    c.endRestartGroup()?.updateScope(ZClipsVideoPageContent(modifier, video, comments, changed, default))
}

private val videoPageBody: @Composable (Modifier, ZClipsVideo?, ChatMessage?) -> Unit = { modifier, video, comments ->
    val stateRef = remember { Ref.ObjectRef<FixedTabLayoutState>().apply { element = FixedTabLayoutState() } }
    val state = stateRef.element
    Column(modifier.fillMaxSize()) {
        // Height follows width at 16:9, so a 360 dp wide screen gives a 202.5 dp header; a null
        // video or title shows empty text.
        Box(
            Modifier.fillMaxWidth().aspectRatio(16f / 9f).background(colorResource(R.color.zm_v1_black_150)),
            contentAlignment = Alignment.Center,
        ) {
            Text(video?.title.orEmpty(), color = colorResource(R.color.zm_v1_white))
        }
        // The list order fixes the tab indices: 0 is Comments, 1 Transcript and 2 Engagement.
        val titles = listOf(R.string.zm_clips_comments, R.string.zm_clips_transcript, R.string.zm_clips_engagement)
        TabRow(selectedTabIndex = state.currentTab()) {
            titles.forEachIndexed { index, title ->
                Tab(selected = index == state.currentTab(), onClick = { state.selectTab(index) }, text = { Text(stringResource(title)) })
            }
        }
        Box(Modifier.fillMaxSize()) {
            // The content gets the remembered holder itself, the same one the tab row reads, and
            // runs in this Box's scope.
            ZClipsVideoPageFixedTabContent(stateRef, video, comments, 0)(this, currentComposer, 0)
        }
    }
}

/** The clip's comments, then the given comment; each comment's replies open and close from its own replies link. */
fun CommentsPage(modifier: Modifier?, video: ZClipsVideo?, comments: ChatMessage?, composer: Composer, changed: Int, default: Int) {
    val c = composer.startRestartGroup(1573460410)
    (commentsBody as ComposableLambda).invoke(if (default and 1 != 0) Modifier else modifier ?: Modifier, video?.comments.orEmpty() + listOfNotNull(comments), c, changed)
    c.endRestartGroup()?.updateScope(CommentsPageContent(modifier, video, comments, changed, default))
}

private val commentsBody: @Composable (Modifier, List<ChatMessage>) -> Unit = { modifier, comments ->
    Column(modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 12.dp)) {
        comments.forEach {
            // Keying by id ties each row's remembered reply state to its comment, so the state
            // follows the comment when the list changes order or length.
            key(it.id) {
                val showReplies = remember(calculation = ShowRepliesInitializer)
                // The replies flag is read through getShowReplies, and the same remembered value
                // goes to the toggle action, so each comment opens and closes its replies on its
                // own.
                MessageEntity(Modifier, it, getShowReplies(showReplies), ShowRepliesToggleAction(showReplies), {}, currentComposer, 0, 0)
            }
        }
    }
}

fun TranscriptPage(modifier: Modifier?, video: ZClipsVideo?, composer: Composer, changed: Int, default: Int) {
    val c = composer.startRestartGroup(-621519032)
    (transcriptBody as ComposableLambda).invoke(if (default and 1 != 0) Modifier else modifier ?: Modifier, video, c, changed)
    c.endRestartGroup()?.updateScope(TranscriptPageContent(modifier, video, changed, default))
}

private val transcriptBody: @Composable (Modifier, ZClipsVideo?) -> Unit = { modifier, video ->
    Text(stringResource(R.string.zm_clips_no_transcript), modifier.padding(12.dp))
}

fun EngagementPage(modifier: Modifier?, video: ZClipsVideo?, composer: Composer, changed: Int, default: Int) {
    val c = composer.startRestartGroup(1118392660)
    (engagementBody as ComposableLambda).invoke(if (default and 1 != 0) Modifier else modifier ?: Modifier, video, c, changed)
    c.endRestartGroup()?.updateScope(EngagementPageContent(modifier, video, changed, default))
}

private val engagementBody: @Composable (Modifier, ZClipsVideo?) -> Unit = { modifier, video ->
    Text(stringResource(R.string.zm_clips_no_engagement), modifier.padding(12.dp))
}

fun PreviewCommentsPage(composer: Composer, changed: Int) {
    val c = composer.startRestartGroup(-1046390520)
    (previewCommentsBody as ComposableLambda).invoke(c, changed)
    c.endRestartGroup()?.updateScope(PreviewCommentsPageContent(changed))
}

private val previewCommentsBody: @Composable () -> Unit = {
    CommentsPage(null, previewVideo, previewMessage, currentComposer, 0, 1)
}

fun PreviewZClipsVideo(composer: Composer, changed: Int) {
    val c = composer.startRestartGroup(862315096)
    (previewVideoBody as ComposableLambda).invoke(c, changed)
    c.endRestartGroup()?.updateScope(PreviewZClipsVideoContent(changed))
}

private val previewVideoBody: @Composable () -> Unit = {
    ZClipsVideoPage(null, previewVideo, previewMessage, currentComposer, 0, 1)
}

/** A sample clip, for the previews. */
val previewVideo = ZClipsVideo("Release walkthrough")
