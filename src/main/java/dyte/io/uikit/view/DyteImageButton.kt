package dyte.io.uikit.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageButton

/** The UI kit's image button (the chat file row's download button). */
class DyteImageButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : ImageButton(context, attrs)
