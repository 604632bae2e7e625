/*
 * Renders the bold 17sp confirm label in a white color resource, padded by the small margin. As a
 * RowScope extension, it must be invoked inside a Row-based slot such as TextButton content.
 */
package com.belrozo.videobox.billing

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import us.zoom.videomeetings.R

class OkButtonText(private val okButton: String) {

    @Composable
    operator fun RowScope.invoke() {
        // The color comes from a resource rather than MaterialTheme, unlike CancelButtonText, and
        // it sits on the primaryContainer background set in DialogContent.
        Text(
            text = okButton,
            modifier = Modifier.padding(dimensionResource(R.dimen.zm_margin_small)),
            color = colorResource(id = R.color.zm_v1_white),
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
