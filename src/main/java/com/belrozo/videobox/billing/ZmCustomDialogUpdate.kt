/*
 * Class wrapper whose composable invoke forwards its eight values to ZmCustomDialog by name.
 */
package com.belrozo.videobox.billing

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable

/**
 * The parameter order here differs from ThemedContent and its siblings. Callers should pass values
 * by name so the same-typed strings and callbacks are not swapped.
 */
class ZmCustomDialogUpdate(
    private val activity: ComponentActivity?,
    private val title: String,
    private val message: String,
    private val okButton: String,
    private val cancelButton: String,
    private val onDismissClicked: () -> Unit,
    private val onOkClicked: () -> Unit,
    private val setShowDialog: (Boolean) -> Unit
) {
    @Composable
    operator fun invoke() {
        ZmCustomDialog(
            activity = activity,
            title = title,
            message = message,
            okButton = okButton,
            cancelButton = cancelButton,
            onDismissClicked = onDismissClicked,
            onOkClicked = onOkClicked,
            setShowDialog = setShowDialog
        )
    }
}
