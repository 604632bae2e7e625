/*
 * Wraps SurfaceContent in ZmDialogTheme and passes every dialog value through unchanged.
 */
package com.belrozo.videobox.billing

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable

/**
 * Displays the custom dialog content inside the dialog theme.
 */
class ThemedContent(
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
        // Everything from SurfaceContent down is composed inside ZmDialogTheme's content lambda,
        // so whatever theme values it provides apply to the surface, the text and the buttons.
        ZmDialogTheme {
            SurfaceContent(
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
