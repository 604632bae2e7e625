@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package us.zoom.proguard

import androidx.compose.runtime.Composer
import androidx.compose.runtime.SkippableUpdater
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.platform.ViewConfiguration

/** The end of a layout node's update: its view configuration, then reuse is allowed again. */
internal object ComposeNodeSetupHelper {
    fun setViewConfiguration(
        companion: ComposeUiNode.Companion,
        updater: Updater<ComposeUiNode>,
        viewConfiguration: ViewConfiguration,
        composer: Composer,
        reusing: Composer,
    ): SkippableUpdater<ComposeUiNode> {
        updater.set(viewConfiguration, companion.SetViewConfiguration)
        reusing.enableReusing()
        return SkippableUpdater(composer)
    }
}

/** Applies a layout node's modifier through its materializer, then opens the node's content groups. */
internal object ComposeGroupHelper {
    fun invokeMaterializer(changed: Int, materializer: Any, updater: SkippableUpdater<ComposeUiNode>, composer: Composer, nodeKey: Int, contentKey: Int) {
        (materializer as ComposableLambda).invoke(updater, composer, changed)
        composer.startReplaceableGroup(nodeKey)
        composer.startReplaceableGroup(contentKey)
    }
}

/** Closes what a column laid out by hand opened: content groups, node, layout and column groups. */
internal object ComposerTraceCheck {
    fun endGroupsAndIsTracing(composer: Composer): Boolean {
        composer.endReplaceableGroup()
        composer.endReplaceableGroup()
        composer.endNode()
        composer.endReplaceableGroup()
        composer.endReplaceableGroup()
        return isTraceInProgress()
    }
}
