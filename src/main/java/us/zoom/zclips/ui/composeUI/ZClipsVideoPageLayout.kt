/*
 * Builds a column's measure policy and draws a spacer through functions that take the composer and
 * change flags explicitly. The suppression lets the file name ColumnMeasurePolicy directly.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package us.zoom.zclips.ui.composeUI

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnMeasurePolicy
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.MeasurePolicy

// The column that ZClipsVideoPageFixedTabContent lays out by hand: its measure policy and spacer.

internal fun columnMeasurePolicy(vertical: Arrangement.Vertical, horizontal: Alignment.Horizontal, composer: Composer, changed: Int): MeasurePolicy =
    ColumnMeasurePolicy(vertical, horizontal)

/**
 * The composer and flags pass straight to the lambda; the spacer takes up only the space its
 * modifier gives it.
 */
internal fun Spacer(modifier: Modifier, composer: Composer, changed: Int) {
    (spacerBody as ComposableLambda).invoke(modifier, composer, changed)
}

private val spacerBody: @Composable (Modifier) -> Unit = { Spacer(it) }
