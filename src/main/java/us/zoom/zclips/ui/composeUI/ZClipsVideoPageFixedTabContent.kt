/*
 * Draws the body of a fixed-tab video page inside a Box. It is a full-size column with a 24 dp
 * spacer at the top, followed by the page for the selected tab. The tab index is read from the
 * FixedTabLayoutState in a shared Ref on every invocation, so updating that state decides which
 * page the next composition shows. The captured video and comments reach only the comments page.
 * The column node is built with direct Composer calls, so every group that is started must stay
 * matched by an end.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(androidx.compose.runtime.InternalComposeApi::class)

package us.zoom.zclips.ui.composeUI

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.columnMeasurePolicy
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Applier
import androidx.compose.runtime.Composer
import androidx.compose.runtime.Updater
import androidx.compose.runtime.invalidApplier
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.materializerOf
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.unit.dp
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref
import us.zoom.proguard.ChatMessage
import us.zoom.proguard.ComposeGroupHelper
import us.zoom.proguard.ComposeNodeSetupHelper
import us.zoom.proguard.ComposerTraceCheck
import us.zoom.proguard.ZClipsVideo
import us.zoom.zclips.ui.FixedTabLayoutState

/**
 * The state is shared through Ref.ObjectRef, so a new element placed there is seen on the next
 * call. The dirty value is used only to derive the comments page flags.
 */
internal class ZClipsVideoPageFixedTabContent(
    internal val state: Ref.ObjectRef<FixedTabLayoutState>,
    internal val video: ZClipsVideo?,
    internal val comments: ChatMessage?,
    internal val dirty: Int
) : Lambda<Unit>(3), (BoxScope, Composer, Int) -> Unit {

    override fun invoke(boxScope: BoxScope, composer: Composer, n: Int) {
        // The masked flags must equal 16 exactly for the group to be skipped, and only while the
        // composer is skipping. For example, n = 0x12 masks to 0x10 and can skip, while n = 0x11
        // masks to 0x11 and always recomposes.
        if ((n and 0x51) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        // Tracing is started only when a trace is running; the matching end is called at the
        // bottom under the same kind of check.
        if (isTraceInProgress()) {
            traceEventStart(1928571869, n, -1, "us.zoom.zclips.ui.composeUI.ZClipsVideoPage.<anonymous>.<anonymous> (ZClipsVideoPage.kt:68)")
        }
        val modifier = Modifier.fillMaxSize()
        composer.startReplaceableGroup(-483455358)
        val vertical = Arrangement.Top
        val horizontal = Alignment.Start
        // The column stacks children from the top and aligns them to the start edge.
        val measurePolicy = columnMeasurePolicy(vertical, horizontal, composer, 0)
        composer.startReplaceableGroup(-1323940314)
        // Density, layout direction and view configuration are read from the composition locals,
        // so the column follows whatever values the surrounding tree provides.
        val density = composer.consume(LocalDensity)
        val layoutDirection = composer.consume(LocalLayoutDirection)
        val viewConfiguration = composer.consume(LocalViewConfiguration)
        val companion = ComposeUiNode.Companion
        val constructor = companion.Constructor
        val materializer = materializerOf(modifier)
        // The applier is checked before any node work, and invalidApplier is called when it is not
        // an Applier.
        if (composer.applier !is Applier<*>) {
            invalidApplier()
        }
        composer.startReusableNode()
        // On first insertion a new ComposeUiNode is made from the companion constructor; on later
        // compositions the node already at this position is used instead.
        if (composer.inserting) {
            composer.createNode(constructor)
        } else {
            composer.useNode()
        }
        composer.disableReusing()
        // The measure policy, density and layout direction are handed to the node through the
        // companion setters.
        val updater = Updater<ComposeUiNode>(composer)
        updater.set(measurePolicy, companion.SetMeasurePolicy)
        updater.set(density, companion.SetDensity)
        updater.set(layoutDirection, companion.SetLayoutDirection)
        // The modifier's materializer and the view configuration setup are run through the helpers
        // with the Composer. This happens before the children are emitted.
        ComposeGroupHelper.invokeMaterializer(0, materializer, ComposeNodeSetupHelper.setViewConfiguration(companion, updater, viewConfiguration, composer, composer), composer, 2058660585, -1163856341)
        // Fixed 24 dp gap above every tab's page, including the case where no known tab matches.
        Spacer(Modifier.height(24.dp), composer, 6)
        // Tabs 0, 1 and 2 pick the comments, transcript and engagement pages; any other index
        // shows no page. Each branch starts exactly one replaceable group with its own key, and
        // the single endReplaceableGroup below closes it. A new branch must therefore start one
        // group too.
        when (state.element.currentTab()) {
            0 -> {
                composer.startReplaceableGroup(1049172424)
                val zClipsVideo = video
                val chatMessage = comments
                val n2 = dirty
                // The flags keep only the 0x70 bits of dirty and add 0x200; for example, dirty
                // 0x35 gives 0x230. Default 1 is passed with a null modifier.
                CommentsPage(null, zClipsVideo, chatMessage, composer, n2 and 0x70 or 0x200, 1)
            }
            1 -> {
                composer.startReplaceableGroup(1049172498)
                // Transcript and engagement get null for both modifier and video, with flags 0 and
                // default 3, so the captured video is not passed to them.
                TranscriptPage(null, null, composer, 0, 3)
            }
            2 -> {
                composer.startReplaceableGroup(1049172540)
                EngagementPage(null, null, composer, 0, 3)
            }
            else -> {
                // An unknown tab still opens a group so that the shared end call stays balanced.
                composer.startReplaceableGroup(1049172574)
            }
        }
        composer.endReplaceableGroup()
        // traceEventEnd is called only when the helper reports that tracing is on, matching the
        // earlier traceEventStart.
        if (ComposerTraceCheck.endGroupsAndIsTracing(composer)) {
            traceEventEnd()
        }
    }
}
