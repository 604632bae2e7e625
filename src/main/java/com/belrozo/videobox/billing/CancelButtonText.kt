/*
 * Renders the bold 17sp label for the dialog's dismiss button in the theme's secondary color,
 * padded by the small margin. Because invoke is a RowScope extension, it can only be called inside
 * a Row-based slot such as a TextButton's content.
 */
package com.belrozo.videobox.billing

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import us.zoom.videomeetings.R

class CancelButtonText(private val cancelButton: String) {

    @Composable
    operator fun RowScope.invoke() {
        // Unlike OkButtonText's fixed color resource, this color is read from MaterialTheme, so it
        // follows the enclosing theme.
        Text(
            text = cancelButton,
            modifier = Modifier.padding(dimensionResource(R.dimen.zm_margin_small)),
            color = MaterialTheme.colorScheme.secondary,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
