/*
 * Composable wrapper whose invoke calls dialogLight each time it is composed.
 */
package com.belrozo.videobox.billing

import androidx.compose.runtime.Composable

class DialogLightUpdate {
    @Composable
    operator fun invoke() {
        dialogLight()
    }
}
