/*
 * Draws a clip comment thread: an author row with picture and name, the comment's text, a row with
 * its time and two clickable labels, and, when asked, the replies indented beneath it. The
 * composable entry points take the Compose composer and a changed word (the first three also take
 * a default bit mask). Each opens a restart group, runs its private body, and registers itself to
 * run again with the same arguments when Compose restarts the group. MessageEntity calls
 * MessageAvatar and MessageActionLabel and calls itself for each reply. The previews feed the
 * sample message and a remembered replies flag through the same path.
 */
package us.zoom.zclips

import android.graphics.BitmapFactory
import android.text.format.DateUtils
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.jvm.internal.Ref
import us.zoom.proguard.ChatMessage
import us.zoom.videomeetings.R

/** Reads the delegated `showReplies` state. */
fun getShowReplies(showReplies: MutableState<Boolean>): Boolean = showReplies.value

/**
 * Writing the state's value makes any composition that read it through getShowReplies recompose,
 * so the replies under a comment appear or vanish.
 */
fun setShowReplies(showReplies: MutableState<Boolean>, value: Boolean) {
    showReplies.value = value
}

/** A comment's time, then its replies link and its ellipsis. */
fun MessageActionLabel(
    modifier: Modifier,
    time: Long,
    onLinkClick: () -> Unit,
    onEllipsisClick: () -> Unit,
    composer: Composer,
    changed: Int,
    default: Int,
) {
    // Bit 1 of default means the modifier was not given, bit 4 onLinkClick and bit 8
    // onEllipsisClick. time has no default, so bit 2 is never checked. For example, default = 12
    // keeps the caller's modifier and replaces both click handlers with their defaults.
    val c = composer.startRestartGroup(-1013208921)
    (actionLabelBody as ComposableLambda).invoke(
        if (default and 1 != 0) Modifier else modifier,
        time,
        if (default and 4 != 0) MessageActionLabelLinkClickDefault() else onLinkClick,
        if (default and 8 != 0) MessageActionLabelEllipsisClickDefault() else onEllipsisClick,
        c, changed,
    )
    // endRestartGroup returns null when the body read no state that could restart it. Otherwise
    // the scope reruns this call with the original arguments and mask, so the defaults are chosen
    // again on each restart.
    c.endRestartGroup()?.updateScope(MessageActionLabelContent(modifier, time, onLinkClick, onEllipsisClick, changed, default))
}

/**
 * The three texts sit in one row, centred vertically, with 12 dp gaps, all at 11 sp.
 */
private val actionLabelBody: @Composable (Modifier, Long, () -> Unit, () -> Unit) -> Unit = { modifier, time, onLinkClick, onEllipsisClick ->
    Row(modifier.semantics(properties = MessageActionLabelTestTag()), verticalAlignment = Alignment.CenterVertically) {
        // time is epoch milliseconds shown as time of day only, in the device's locale and zone;
        // the preview's 0L shows the epoch's time of day in the local zone.
        Text(DateUtils.formatDateTime(LocalContext.current, time, DateUtils.FORMAT_SHOW_TIME), fontSize = 11.sp)
        Spacer(Modifier.width(12.dp))
        // Only the replies and more labels take clicks; the time text does not.
        Text(stringResource(R.string.zm_clips_replies), fontSize = 11.sp, modifier = Modifier.clickable(onClick = InvokeOnLinkClick(onLinkClick)))
        Spacer(Modifier.width(12.dp))
        Text(stringResource(R.string.zm_clips_more), fontSize = 11.sp, modifier = Modifier.clickable(onClick = InvokeOnEllipsisClick(onEllipsisClick)))
    }
}

/** The author's picture (the error avatar when the path does not load) and name. */
fun MessageAvatar(
    modifier: Modifier,
    avatarPath: String,
    errorAvatar: Int,
    name: String,
    size: MessageAvatarSize.Size,
    composer: Composer,
    changed: Int,
    default: Int,
) {
    // Only bit 1 of default is checked, so every other argument must be given.
    val c = composer.startRestartGroup(1655207364)
    (avatarBody as ComposableLambda).invoke(if (default and 1 != 0) Modifier else modifier, avatarPath, errorAvatar, name, size, c, changed)
    // A rerun keeps the same path, so the remembered bitmap in the body is reused rather than
    // decoded again.
    c.endRestartGroup()?.updateScope(MessageAvatarContent(modifier, avatarPath, errorAvatar, name, size, changed, default))
}

/**
 * MessageAvatarSize maps the size choice to the padding, picture size, gap and font size used
 * below. The file is decoded once per path and kept across recompositions; a path that cannot be
 * decoded gives null.
 */
private val avatarBody: @Composable (Modifier, String, Int, String, MessageAvatarSize.Size) -> Unit = { modifier, avatarPath, errorAvatar, name, size ->
    val sizes = MessageAvatarSize(size)
    val bitmap = remember(avatarPath) { BitmapFactory.decodeFile(avatarPath) }
    Row(modifier.semantics(properties = MessageAvatarSemantics(name)).padding(sizes.padding), verticalAlignment = Alignment.CenterVertically) {
        // A null bitmap falls back to the errorAvatar resource, drawn in the same clipped circle.
        // contentDescription is null, so the picture adds nothing of its own for accessibility.
        Image(
            painter = bitmap?.let { BitmapPainter(it.asImageBitmap()) } ?: painterResource(errorAvatar),
            contentDescription = null,
            modifier = Modifier.size(sizes.avatarSize).clip(CircleShape),
        )
        Spacer(Modifier.width(sizes.spacing))
        Text(name, fontSize = sizes.fontSize)
    }
}

/** A comment: avatar, text, action label, and its replies while they are shown. */
fun MessageEntity(
    modifier: Modifier,
    message: ChatMessage,
    showReplies: Boolean,
    onLinkClick: (String) -> Unit,
    onEllipsisClick: (String) -> Unit,
    composer: Composer,
    changed: Int,
    default: Int,
) {
    // Bits 1, 8 and 16 of default replace the modifier and the two click handlers; message and
    // showReplies (bits 2 and 4) must always be given.
    val c = composer.startRestartGroup(-287459116)
    (entityBody as ComposableLambda).invoke(
        if (default and 1 != 0) Modifier else modifier,
        message,
        showReplies,
        if (default and 8 != 0) MessageEntityLinkClickDefault() else onLinkClick,
        if (default and 16 != 0) MessageEntityEllipsisClickDefault() else onEllipsisClick,
        c, changed,
    )
    // showReplies is passed by value, so a change reaches this entity only through a new call from
    // its parent.
    c.endRestartGroup()?.updateScope(MessageEntityContent(modifier, message, showReplies, onLinkClick, onEllipsisClick, changed, default))
}

/**
 * Children stack in one column in this order: avatar, text, action label, then any replies.
 */
private val entityBody: @Composable (Modifier, ChatMessage, Boolean, (String) -> Unit, (String) -> Unit) -> Unit =
    { modifier, message, showReplies, onLinkClick, onEllipsisClick ->
        Column(modifier.semantics(properties = MessageEntityTestTag())) {
            // The avatar always uses the normal size and the placeholder drawable as its error
            // image.
            MessageAvatar(Modifier, message.avatarPath, R.drawable.zm_clips_avatar_placeholder, message.name, MessageAvatarSize.Size.Normal, currentComposer, 0, 0)
            // Invoked at once with the current composer, so it composes in place between the
            // avatar and the label.
            MessageEntityText(message)(currentComposer, 0)
            // The wrappers bind this message to the string callbacks, turning them into the
            // no-argument clicks the label takes. The label is padded 10 dp on both sides.
            MessageActionLabel(
                Modifier.padding(horizontal = 10.dp), message.time,
                MessageEntityLinkAction(onLinkClick, message), MessageEntityEllipsisAction(onEllipsisClick, message),
                currentComposer, 0, 0,
            )
            // Only one level of replies is shown: each reply is drawn with showReplies false, so a
            // reply's own replies never appear.
            if (showReplies) {
                // Each reply is indented 24 dp from this entity's start, and its clicks are
                // wrapped with the reply itself, not the parent. An empty replies list draws
                // nothing.
                message.replies.forEach { reply ->
                    MessageEntity(
                        Modifier.padding(start = 24.dp), reply, false,
                        ReplyLinkClick(onLinkClick, reply), ReplyEllipsisClick(onEllipsisClick, reply),
                        currentComposer, 0, 0,
                    )
                }
            }
        }
    }

/**
 * Shows the action label at time 0 with preview click actions, through the same restart-group path
 * as the entry points above.
 */
fun PreviewMessageActionLabel(composer: Composer, changed: Int) {
    val c = composer.startRestartGroup(-1797003458)
    (previewActionLabelBody as ComposableLambda).invoke(c, changed)
    c.endRestartGroup()?.updateScope(PreviewMessageActionLabelContent(changed))
}

private val previewActionLabelBody: @Composable () -> Unit = {
    MessageActionLabel(Modifier, 0L, PreviewMessageActionLabelLinkClick(), PreviewMessageActionLabelEllipsisClick(), currentComposer, 0, 0)
}

fun PreviewMessageAvatar(composer: Composer, changed: Int) {
    val c = composer.startRestartGroup(1181094823)
    (previewAvatarBody as ComposableLambda).invoke(c, changed)
    c.endRestartGroup()?.updateScope(PreviewMessageAvatarContent(changed))
}

/**
 * Small size, with the placeholder as the error image.
 */
private val previewAvatarBody: @Composable () -> Unit = {
    MessageAvatar(Modifier, "", R.drawable.zm_clips_avatar_placeholder, "Avery", MessageAvatarSize.Size.Small, currentComposer, 0, 0)
}

fun PreviewMessageEntity(composer: Composer, changed: Int) {
    val c = composer.startRestartGroup(-1398224213)
    (previewEntityBody as ComposableLambda).invoke(c, changed)
    c.endRestartGroup()?.updateScope(PreviewMessageEntityContent(changed))
}

/**
 * showReplies is remembered across recompositions, and reading it through getShowReplies makes a
 * change to it recompose this preview. The link click gets the toggle action built from the
 * message and the state; the ellipsis gets the entity's default link action.
 */
private val previewEntityBody: @Composable () -> Unit = {
    val showReplies = remember(calculation = PreviewShowRepliesInitial())
    val message = Ref.ObjectRef<ChatMessage>()
    message.element = previewMessage
    MessageEntity(
        Modifier, message.element, getShowReplies(showReplies),
        PreviewMessageEntityToggleReplies(message, showReplies), PreviewMessageEntityLinkClickDefault(),
        currentComposer, 0, 0,
    )
}

/** A sample comment with two replies, for the previews. */
val previewMessage = ChatMessage(
    id = "1", text = "Nice walkthrough of the new release.", name = "Avery",
    replies = listOf(
        ChatMessage(id = "2", text = "Thanks! The second part covers setup.", name = "Sam"),
        ChatMessage(id = "3", text = "Could you share the slides?", name = "Kim"),
    ),
)
