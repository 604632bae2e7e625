/*
 * Holds reusable Compose slot lambdas for the clip-recording screen. Two are no-op lambdas that
 * let a tab row omit its default indicator and divider. The third fills a button while a clip is
 * finishing: a 20 dp spinner, a 10 dp gap and a 16 sp semibold label, all in the same gray. It
 * needs a RowScope receiver, such as a Button's content slot, because the spinner's
 * align(Alignment.CenterVertically) modifier exists only in that scope.
 */
package us.zoom.zclips.ui.composeUI

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.TabPosition
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import us.zoom.videomeetings.R

/**
 * As vals of a Kotlin object, the lambdas are created once when the object is first accessed, so
 * every caller shares the same instances.
 */
object ZClipsRecordingElementLambdas {

    /** Tab row indicator that draws nothing. */
    val emptyTabIndicator: @Composable (List<TabPosition>) -> Unit = {
    }

    /** Tab row divider that draws nothing. */
    val emptyTabDivider: @Composable () -> Unit = {
    }

    /** Button content shown while a clip is being finished: a spinner and a label. */
    val finishingButtonContent: @Composable RowScope.() -> Unit = {
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp).align(Alignment.CenterVertically),
            color = colorResource(R.color.zm_v1_gray_2700),
            strokeWidth = 2.dp
        )
        Spacer(modifier = Modifier.width(10.dp))
        Text(
            text = stringResource(R.string.zm_btn_finishing_453189),
            color = colorResource(R.color.zm_v1_gray_2700),
            fontSize = 16.sp,
            fontWeight = FontWeight.W600
        )
    }
}
