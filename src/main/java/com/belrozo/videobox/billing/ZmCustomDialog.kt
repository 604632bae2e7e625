package com.belrozo.videobox.billing

import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.window.Dialog
import us.zoom.videomeetings.R

private val LightColors = lightColorScheme(
    primaryContainer = Color(0xFF1565C0),
    secondary = Color(0xFF1565C0),
    secondaryContainer = Color(0xFFE3E7EC),
    background = Color(0xFFFFFFFF),
    onBackground = Color(0xFF1B1B1F),
    onSurface = Color(0xFF1B1B1F)
)

private val DarkColors = darkColorScheme(
    primaryContainer = Color(0xFF1E88E5),
    secondary = Color(0xFF90CAF9),
    secondaryContainer = Color(0xFF3A3F47),
    background = Color(0xFF24262B),
    onBackground = Color(0xFFE6E6EA),
    onSurface = Color(0xFFE6E6EA)
)

/** Set to show the dialogs below in a given theme rather than the system's; it reaches into their windows. */
private val LocalDarkDialog = compositionLocalOf<Boolean?> { null }

/** The dialogs' theme: light or dark as the system is. */
@Composable
fun ZmDialogTheme(content: @Composable () -> Unit) {
    val dark = LocalDarkDialog.current ?: isSystemInDarkTheme()
    MaterialTheme(colorScheme = if (dark) DarkColors else LightColors, content = content)
}

/**
 * A confirm dialog with a title, a message, OK and Cancel. OK calls onOkClicked; Cancel calls
 * onDismissClicked, hides the dialog and finishes the activity. Tapping outside keeps it shown.
 */
@Composable
fun ZmCustomDialog(
    activity: ComponentActivity?,
    title: String,
    message: String,
    okButton: String,
    cancelButton: String,
    onDismissClicked: () -> Unit,
    onOkClicked: () -> Unit,
    setShowDialog: (Boolean) -> Unit
) {
    Dialog(onDismissRequest = ShowDialogTrue(setShowDialog)) {
        ThemedContent(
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

/** The sample dialog on the activity that shows it: OK tells that it goes on, Cancel hides it and finishes the activity. */
@Composable
private fun SampleDialog(night: Boolean) {
    var shown by remember { mutableStateOf(true) }
    if (!shown) return
    val context = LocalContext.current
    val confirmed = stringResource(R.string.zm_custom_dialog_sample_confirmed)
    CompositionLocalProvider(LocalDarkDialog provides night) {
        ZmCustomDialog(
            activity = context as? ComponentActivity,
            title = stringResource(R.string.zm_custom_dialog_sample_title),
            message = stringResource(R.string.zm_custom_dialog_sample_message),
            okButton = stringResource(android.R.string.ok),
            cancelButton = stringResource(android.R.string.cancel),
            onDismissClicked = {},
            onOkClicked = { Toast.makeText(context, confirmed, Toast.LENGTH_SHORT).show() },
            setShowDialog = { shown = it }
        )
    }
}

/** The dialog in the light theme. */
@Composable
fun dialogLight() {
    SampleDialog(night = false)
}

/** The dialog in the dark theme. */
@Composable
fun dialogDark() {
    SampleDialog(night = true)
}
