/*
 * Holds reusable composable lambdas: two button labels for a Row and animated content that shows a
 * count.
 */
package us.zoom.zclips

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

val addButtonLambda:@Composable RowScope.() -> Unit = {
    Text("Add")
}
val minusButtonLambda:@Composable RowScope.() -> Unit = {
    Text("Minus")
}


/**
 * The count comes in as the parameter, so 3 shows "Count: 3".
 */
val countLambda: @Composable AnimatedVisibilityScope.(Int) -> Unit = { count ->
    Text("Count: $count")
}
