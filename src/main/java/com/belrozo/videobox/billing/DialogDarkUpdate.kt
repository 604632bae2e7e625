/*
 * Composable wrapper whose invoke calls dialogDark each time it is composed.
 */
package com.belrozo.videobox.billing

import androidx.compose.runtime.Composable

private class DialogDarkUpdate {
    @Composable
    operator fun invoke() {
        dialogDark()
    }
}
