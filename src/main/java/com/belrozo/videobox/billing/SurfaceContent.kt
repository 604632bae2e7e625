/*
 * Wraps DialogContent in a Material Surface with rounded corners of the medium margin and the
 * theme's background color. It forwards all eight constructor values unchanged.
 */
package com.belrozo.videobox.billing

import androidx.activity.ComponentActivity
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.dimensionResource
import us.zoom.videomeetings.R

class SurfaceContent(
    private val title: String,
    private val message: String,
    private val onOkClicked: () -> Unit,
    private val okButton: String,
    private val onDismissClicked: () -> Unit,
    private val setShowDialog: (Boolean) -> Unit,
    private val activity: ComponentActivity?,
    private val cancelButton: String
) {
    @Composable
    operator fun invoke() {
        // The Surface supplies the dialog's background and its clipping shape. Its color is read
        // from the MaterialTheme enclosing this call.
        Surface(
            shape = RoundedCornerShape(dimensionResource(R.dimen.zm_margin_medium)),
            color = MaterialTheme.colorScheme.background
        ) {
            // DialogContent is constructed anew on each composition and invoked immediately, so it
            // keeps no state between frames.
            DialogContent(
                title = title,
                message = message,
                onOkClicked = onOkClicked,
                okButton = okButton,
                onDismissClicked = onDismissClicked,
                setShowDialog = setShowDialog,
                activity = activity,
                cancelButton = cancelButton
            ).invoke()
        }
    }
}
