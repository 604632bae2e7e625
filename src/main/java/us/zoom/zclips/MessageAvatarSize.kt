/*
 * Turns a Normal or Small choice into fixed Compose dimensions for a message avatar. The padding,
 * font size, avatar size and spacing are set once in init and never change.
 */
package us.zoom.zclips

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class MessageAvatarSize(size: Size) {

    enum class Size {
        Normal,
        Small
    }

    val padding: Dp
    val fontSize: TextUnit
    val avatarSize: Dp
    val spacing: Dp


    init {
        // The when has to cover every Size so Kotlin can confirm each val is assigned, so a new
        // Size constant needs its own branch.
        when(size) {
            Size.Normal -> {
                padding = 12.dp
                fontSize = 16.sp
                avatarSize = 24.dp
                spacing = 8.dp
            }
            Size.Small -> {
                padding = 8.dp
                fontSize = 11.sp
                avatarSize = 16.dp
                spacing = 5.dp
            }
        }
    }


}
