/*
 * Lays out the dialog body as a centered column with a title, a message, a confirm button and a
 * dismiss button, separated by spacers sized from dimension resources. The confirm button only
 * calls onOkClicked. The dismiss button runs DismissAndFinish, which calls onDismissClicked, hides
 * the dialog through setShowDialog(false), then finishes the activity when one is given. Both
 * labels come from OkButtonText and CancelButtonText, called with the button's RowScope as
 * receiver.
 */
package com.belrozo.videobox.billing

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import us.zoom.videomeetings.R

/**
 * Holds only the values passed down from SurfaceContent and remembers nothing across
 * recompositions, so every state change must go through the callbacks.
 */
class DialogContent(
    private val title: String,
    private val message: String,
    private val onOkClicked: () -> Unit,
    private val okButton: String,
    private val onDismissClicked: () -> Unit,
    private val setShowDialog: (Boolean) -> Unit,
    private val activity: ComponentActivity?,
    private val cancelButton: String,
) {
    @Composable
    operator fun invoke() {
        Box(contentAlignment = Alignment.Center) {
            // fillMaxWidth lets both buttons stretch to the dialog width, and the large margin is
            // applied as padding on all four sides.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(dimensionResource(R.dimen.zm_margin_large)),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = title,
                    style = MaterialTheme.typography.titleLarge,
                    textAlign = TextAlign.Center
                )
                Spacer(modifier = Modifier.height(dimensionResource(R.dimen.zm_margin_large)))
                Text(
                    text = message,
                    fontSize = 16.sp,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodySmall
                )
                Spacer(modifier = Modifier.height(dimensionResource(R.dimen.zm_margin_32dp)))
                // The ok path leaves dialog visibility and the activity untouched, so onOkClicked
                // alone decides whether the dialog closes. The with(OkButtonText(okButton)) block
                // brings the RowScope extension invoke into scope, so it can run against the
                // button's own RowScope.
                TextButton(
                    onClick = { onOkClicked() },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = true,
                    shape = RoundedCornerShape(dimensionResource(R.dimen.zm_dialog_margin_12dp)),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.primaryContainer
                    ),
                    content = { with(OkButtonText(okButton)) { this@TextButton.invoke() } }
                )
                Spacer(modifier = Modifier.height(dimensionResource(R.dimen.zm_margin_large)))
                // A fresh DismissAndFinish is built on each composition and captures the current
                // callbacks and activity.
                TextButton(
                    onClick = DismissAndFinish(onDismissClicked, setShowDialog, activity),
                    modifier = Modifier.fillMaxWidth(),
                    enabled = true,
                    shape = RoundedCornerShape(dimensionResource(R.dimen.zm_dialog_margin_12dp)),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.secondaryContainer
                    ),
                    content = { with(CancelButtonText(cancelButton)) { this@TextButton.invoke() } }
                )
                // This trailing spacer adds to the column's large bottom padding beneath the
                // dismiss button.
                Spacer(modifier = Modifier.height(dimensionResource(R.dimen.zm_margin_medium)))
            }
        }
    }
}
